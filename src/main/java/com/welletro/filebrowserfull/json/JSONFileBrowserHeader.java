/*
 * Holds the header of a file-browser listing: ST, TE, the base folder BF with its BFL value, and
 * optional search details in IN. It is either decoded from the listing JSON or built from plain
 * values by JSONFile, whose getFullPath and isRootFolder read the base folder from here.
 */
package com.welletro.filebrowserfull.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFileBrowserHeader {

	private int st, te;
	private int bfl;
	private String bf;
    private JsonSearchNi in;

	public int getSt() {
		return st;
	}

	public void setSt(int st) {
		this.st = st;
	}

	/**
	 * TE is exposed under the name En.
	 */
	public int getEn() {
		return te;
	}

	public void setEn(int en) {
		this.te = en;
	}

	public int getBfl() {
		return bfl;
	}

	public void setBfl(int bfl) {
		this.bfl = bfl;
	}

	public String getBf() {
		return bf;
	}

	public void setBf(String bf) {
		this.bf = bf;
	}

	public String toString() {
		return "ST: " + st + " TE: " + te + " BFL: " + bfl + " BF: " + bf + " IN:" + in;
	}

	public JSONFileBrowserHeader(int en, int bfl, String bf, int st, String searchFolder, String searchTerm) {
		this.te = en;
		this.bfl = bfl;
		this.bf = bf;
		this.st = st;
		this.in = new JsonSearchNi(searchFolder, searchTerm);
	}
	
	/**
	 * Each key is read on its own. A missing TE or BFL becomes 0, and a missing BF becomes "",
	 * which makes JSONFile.isRootFolder true.
	 */
	public JSONFileBrowserHeader(JSONObject fileBrowser) {
		try { st = fileBrowser.getInt("ST"); } catch(JSONException e) {}
        // set search details if available.
        try { String tempni = fileBrowser.getString("IN");
            if (tempni != null && !tempni.equals("")) {
                in = new JsonSearchNi(new JSONObject(tempni));
            } else in = null;
        } catch(JSONException e) {}

		try { te = fileBrowser.getInt("TE"); } catch(JSONException e) { te = 0;}
		try { bfl = fileBrowser.getInt("BFL"); } catch(JSONException e) { bfl = 0;}
		// Collapses "//" pairs to "/", so "a//b" becomes "a/b" while "a///b" becomes "a//b".
		try { bf = fileBrowser.getString("BF"); bf = bf.replace("//", "/"); } catch(JSONException e) { bf = "";}
	}

    public JsonSearchNi getIn() {
        return in;
    }

    public void setIn(JsonSearchNi in) {
        this.in = in;
    }

}
