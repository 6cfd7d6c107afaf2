package com.welletro.filebrowserfull.xmpp;

import android.content.Context;
import android.util.DisplayMetrics;

import com.welletro.filebrowserfull.helper.IOUtils;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.jingle.JingleWrapper;
import com.welletro.filebrowserfull.json.JSONFileRequest;
import com.welletro.filebrowserfull.json.JSONPrintFileRequest;
import com.welletro.filebrowserfull.json.JsonAdvancedIconRequest;
import com.welletro.filebrowserfull.json.JsonCommand;
import com.welletro.filebrowserfull.json.JsonNewFolder;
import com.welletro.filebrowserfull.json.JsonRemoteBatchOperation;
import com.welletro.filebrowserfull.json.JsonRemoteFileOperation;
import com.welletro.filebrowserfull.json.JsonSearchFileRequest;
import com.welletro.filebrowserfull.nfc.NfcUtils;
import com.welletro.filebrowserfull.services.AutoDiscovery;
import com.welletro.filebrowserfull.virtualchannel.VirtualChannels;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a few static methods of sending XMPP messages to the connected and idle
 * peers.
 * 
 */
public class XmppMessages
{
    /**
     * Same value as DisplayMetrics.DENSITY_XHIGH.
     */
    private static final int DENSITY_XHIGH = 320;
    // var used for file re-send
    static JSONFileRequest lastRequest = null;
    static String lastRequestUri = null;

    /**
     * A send uses currentMessageID as its message id, copies it to lastSentMessageID, then
     * increments it. For example, current 5 sends id "5", leaves last sent at 5 and current at 6.
     */
    private static int lastSentMessageID = 0;
    private static int currentMessageID = 0;
    private static int lastSearchID = 0;

    /**
     * Guards the message counters and the last request. Each locked send builds, sends and
     * advances the id inside one lock hold, so two locked sends never share an id.
     */
    private static Object xmppLock = new Object();

    /**
     * Clear the last xmpp.
     */
    public static void clearLastXmpp()
    {
        synchronized (xmppLock)
        {
            // After this, sendFileLastRequestAgain returns false until the next sendFileRequest.
            lastRequest = null;
            lastRequestUri = null;
        }
    }

    /**
     * Gets the last sent message id.
     * 
     * @return int - the last sent message id.
     */
    public static int getLastSentMessageID()
    {
        synchronized (xmppLock)
        {
            return lastSentMessageID;
        }
    }

    /**
     * Sets the last sent message id.
     * 
     * @param messageId - the message id to set.
     */
    public static void setLastSentMessageID(int messageId)
    {
        synchronized (xmppLock)
        {
            lastSentMessageID = messageId;
        }
    }

    /**
     * Gets the current message id.
     * 
     * @return int - the message id.
     */
    public static int getCurrentMessageID()
    {
        synchronized (xmppLock)
        {
            return currentMessageID;
        }
    }

    /**
     * Sets the current message id.
     * 
     * @param messageID - the message id to set
     */
    public static synchronized void setCurrentMessageID(int messageID)
    {
        // Holds both the class monitor and xmppLock; the other methods take only xmppLock.
        synchronized (xmppLock)
        {
            currentMessageID = messageID;
        }
    }

    /**
     * Increment the current message id and get it.
     * 
     * @return int - the new message id
     */
    public static int incrementCurrentMessage()
    {
        synchronized (xmppLock)
        {
            // There is no bound check, so past Integer.MAX_VALUE the value wraps to
            // Integer.MIN_VALUE.
            currentMessageID++;
            return currentMessageID;
        }
    }

    /**
     * Decrement the current message id and get it.
     * 
     * @return int - the new message id
     */
    public static int decrementCurrentMessage()
    {
        synchronized (xmppLock)
        {
            currentMessageID--;
            return currentMessageID;
        }
    }

    /**
     * Sends a message to the host which is wrapped in a standard command object and sent as JSON.
     * This message is a cancel search message.
     * 
     * @param uri - the uri in the form of a string of the peer to send the message to.
     */
    public static void sendCancelSearch(String uri)
    {
        // Reuses the current id without advancing it, so the next send carries the same id.
        JsonCommand cancel = new JsonCommand(VirtualChannels.CLIENT_CANCELSEARCH, "",
                String.valueOf(currentMessageID));
        LogWrapper.i("Sending search cancel to " + uri);
        JingleWrapper.getInstance().sendXmpp(uri, cancel.toJsonString());
    }

    /**
     * Send an icon request to the host.
     * 
     * @param context - the activity context triggering the send request.
     * @param icon - the id of the icon to request.
     * @param uri - the peer to send the message to in the form of a string.
     */
    public static void sendIconRequest(Context context, int icon, String uri)
    {
        synchronized (xmppLock)
        {
            int height = 0;
            int width = 0;
            int dpi = context.getResources().getDisplayMetrics().densityDpi;
            // Densities not listed here leave width and height at 0, and 0 by 0 is what gets sent.
            switch (dpi)
            {
                case DisplayMetrics.DENSITY_LOW:
                    height = 36;
                    width = 36;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    height = 48;
                    width = 48;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    height = 72;
                    width = 72;
                    break;
                case DENSITY_XHIGH:
                    height = 96;
                    width = 96;
                    break;
            }
            JsonAdvancedIconRequest iconReq = new JsonAdvancedIconRequest(icon, width, height);
            JsonCommand askIcon = new JsonCommand(VirtualChannels.CLIENT_ADV_GETICON, iconReq.toJsonString(),
                    String.valueOf(currentMessageID));

            JingleWrapper.getInstance().sendXmpp(uri, askIcon.toJsonString());
            // The id is recorded as last sent and currentMessageID is advanced for the next send.
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Resend the last file request. This method does a check to determine if a request was
     * previously sent. If a request was not previously sent, nothing happens.
     * 
     * @return boolean - true value if a message was sent, false if there was no previous request.
     */
    public static boolean sendFileLastRequestAgain()
    {
        synchronized (xmppLock)
        {
            if (lastRequest == null)
            {
                return false;
            }
            else
            {
                // The resend carries the current id, not the id of the original request, and then
                // advances the counter.
                JsonCommand command = new JsonCommand(VirtualChannels.CLIENT_FILEEXPLORE,
                        lastRequest.toJsonString(), String.valueOf(currentMessageID));
                JingleWrapper.getInstance().sendXmpp(lastRequestUri, command.toJsonString());
                lastSentMessageID = currentMessageID;
                currentMessageID++;
                return true;
            }
        }
    }

    /**
     * Sends out a file request to a peer based on a file request type and a file.
     * 
     * @param filetype - the type of file request.
     * @param file - the file to use in the request.
     * @param uri - a string representation of the peer to send the message to.
     */
    public static void sendFileRequest(final int filetype, final String file, final String uri)
    {
        // Runs on a new thread so the caller does not wait for the lock or the send. The order
        // between two such calls is not fixed.
        new Thread()
        {
            public void run()
            {
                synchronized (xmppLock)
                {
                    // Java monitors are reentrant, so taking xmppLock here and again in the
                    // four-argument overload does not block.
                    sendFileRequest(filetype, file, uri, null);
                }
            }
        }.start();
    }

    /**
     * Sends out a file request to a peer based on a file request type and a file.
     * 
     * @param filetype - the type of file request.
     * @param filez - the file to use in the request.
     * @param uri - a string representation of the peer to send the message to.
     * @param tagToRemove - this allows a user to pass in a end tag to remove.
     */
    public static void sendFileRequest(int filetype, String filez, String uri, String tagToRemove)
    {
        synchronized (xmppLock)
        {
            String file = filez;
            // A null path is sent as an empty string.
            if (file == null)
            {
                file = "";
            }
            // fix directory name
            String pathSeperator = IOUtils.detectFileSeperatorType(file);

            // A trailing separator is trimmed unless the path is only the separator. For example,
            // "C:\dir\" becomes "C:\dir", while "/" stays "/".
            if (file.endsWith(pathSeperator))
            {
                if (file.length() != 1)
                {
                    file = file.substring(0, (file.length() - 1));
                }
            }

            JSONFileRequest fr;

            if (tagToRemove != null)
            {
                // The full path including the tag is sent now, but lastRequest keeps the path
                // without the tag, so a resend asks for the trimmed path. For example, "a/b.tmp"
                // with tag ".tmp" sends "a/b.tmp" and resends "a/b".
                if (file.endsWith(tagToRemove))
                {
                    int keeper = file.length() - tagToRemove.length();
                    String filenotag = file.substring(0, keeper);
                    // The length argument is the path length in chars.
                    fr = new JSONFileRequest(filetype, file.length(), file);
                    lastRequest = new JSONFileRequest(filetype, filenotag.length(), filenotag);
                }
                else
                {
                    fr = new JSONFileRequest(filetype, file.length(), file);
                    lastRequest = fr;
                }
            }
            else
            {
                fr = new JSONFileRequest(filetype, file.length(), file);
                lastRequest = fr;
            }

            lastRequestUri = uri;

            LogWrapper.i("Sending file request for: " + file);
            JsonCommand command = new JsonCommand(VirtualChannels.CLIENT_FILEEXPLORE, fr.toJsonString(),
                    String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(uri, command.toJsonString());
            LogWrapper.v("Sending request to '" + uri + "'.");
            LogWrapper.v("JSON request: " + command.toJsonString());
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Sends a show all printers message to the host.
     * 
     * @param uri - a string representation of a peer uri to send this message to.
     */
    public static void sendShowAllPrinters(String uri)
    {
        synchronized (xmppLock)
        {
            JsonCommand askPrinters = new JsonCommand(VirtualChannels.CLIENT_GETPRINTERS, null,
                    String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(uri, askPrinters.toJsonString());
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Sends a file delete message to the host.
     * 
     * @param uri - the uri to send the message to in the form of a string.
     * @param filename - the file list to send in the request.
     */
    public static void sendFileDelete(String uri, List<String> filename)
    {
        synchronized (xmppLock)
        {
            JsonRemoteBatchOperation request = new JsonRemoteBatchOperation(filename, "");
            JsonCommand requestDelete = new JsonCommand(VirtualChannels.CLIENT_DELETEFILE,
                    request.toJsonString(), String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(uri, requestDelete.toJsonString());
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Sends a copy paste message to the host.
     * 
     * @param uri - a string representation of a peer uri to send this message to.
     * @param fromStr - the files to be copied.
     * @param toStr - the location to copy the files to.
     */
    public static void sendCopyPaste(String uri, List<String> fromStr, String toStr)
    {
        synchronized (xmppLock)
        {
            JsonRemoteBatchOperation request = new JsonRemoteBatchOperation(fromStr, toStr);
            JsonCommand requestCopyPaste = new JsonCommand(VirtualChannels.CLIENT_COPYPASTEFILE,
                    request.toJsonString(), String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(uri, requestCopyPaste.toJsonString());
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Sends a rename file message to the host.
     * 
     * @param uri - a string representation of a peer uri to send this message to.
     * @param fromStr - the file to rename.
     * @param toStr - the new name of the file.
     */
    public static void sendRename(String uri, String fromStr, String toStr)
    {
        synchronized (xmppLock)
        {
            JsonRemoteFileOperation request = new JsonRemoteFileOperation(fromStr, toStr);
            JsonCommand requestRename = new JsonCommand(VirtualChannels.CLIENT_RENAMEFILE,
                    request.toJsonString(), String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(uri, requestRename.toJsonString());
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Sends a move file message to the host.
     * 
     * @param uri - a string representation of a peer uri to send this message to.
     * @param filesToMove - the list of files to move.
     * @param moveTo - where the files should move to.
     */
    public static void sendMove(String uri, List<String> filesToMove, String moveTo)
    {
        synchronized (xmppLock)
        {
            JsonRemoteBatchOperation request = new JsonRemoteBatchOperation(filesToMove, moveTo);
            JsonCommand move = new JsonCommand(VirtualChannels.CLIENT_MOVEFILE, request.toJsonString(),
                    String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(uri, move.toJsonString());
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Sends the print file request to the host.
     * 
     * @param uri - a string representation of a peer uri to send this message to.
     * @param printerName - the name of the printer to print to.
     * @param printerFile - the file to send to the printer in order to print it.
     */
    public static void sendPrinterFile(String uri, String printerName, String printerFile)
    {
        synchronized (xmppLock)
        {
            JSONPrintFileRequest request = new JSONPrintFileRequest(printerName, printerFile);
            JsonCommand printFile = new JsonCommand(VirtualChannels.CLIENT_PRINTFILE,
                    request.toJsonString(), String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(uri, printFile.toJsonString());
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Sends the new folder request.
     * 
     * @param uri - a string representation of a peer uri to send this message to.
     * @param folder - the folder to create.
     */
    public static void sendNewFolder(String uri, String folder)
    {
        synchronized (xmppLock)
        {
            JsonNewFolder request = new JsonNewFolder(folder);
            JsonCommand newFolder = new JsonCommand(VirtualChannels.CLIENT_MKDIR,
                    request.toJsonString(), String.valueOf(currentMessageID));
            LogWrapper.v("Sending new folder request to " + uri);
            JingleWrapper.getInstance().sendXmpp(uri, newFolder.toJsonString());
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Gets the last search sequence number. Used for tracking if a search result is comming from
     * the last search since results from older searches may arrive late to us here.
     * 
     * @return int - sequence number of last search.
     */
    public static int getLastSearchSeq()
    {
        return lastSearchID;
    }

    /**
     * Sends out a search query to many peers.
     * 
     * @param uris - a list of strings where each entry is a representation of a peer uri.
     * @param folder - the folder to search.
     * @param term - the search term.
     * @param options - the search options.
     */
    public static void searchComputers(List<String> uris, String folder, String term, int options)
    {
        synchronized (xmppLock)
        {
            JsonSearchFileRequest request = new JsonSearchFileRequest(folder, term, options);
            JsonCommand searchCommand = new JsonCommand(VirtualChannels.CLIENT_SEARCHFILE,
                    request.toJsonString(), String.valueOf(currentMessageID));
            LogWrapper.i("Searching '" + term + "' in '" + folder + "'");
            Iterator<String> iter = uris.iterator();
            while (iter.hasNext())
            {
                String uri = iter.next();
                // Null entries and "local" are skipped. Every other entry is mapped through the
                // presence map before sending.
                if ((uri != null) && (!uri.equals("local")))
                {
                    LogWrapper.i("Sending query to " + uri);
                    uri = AutoDiscovery.getPresenceMap().getURI(uri);
                    sendXmpp(uri, searchCommand.toJsonString());
                }
            }

            // All peers received the same id. Recording it here lets results from older searches
            // be told apart through getLastSearchSeq().
            lastSearchID = currentMessageID;
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Sends a search query to a single peer.
     * 
     * @param uri - a string representation of a peer uri to send this message to.
     * @param folder - the folder to search.
     * @param term - the search term.
     * @param options - the search options.
     */
    public static void searchComputer(String uri, String folder, String term, int options)
    {
        synchronized (xmppLock)
        {
            JsonSearchFileRequest request = new JsonSearchFileRequest(folder, term, options);
            JsonCommand searchCommand = new JsonCommand(VirtualChannels.CLIENT_SEARCHFILE,
                    request.toJsonString(), String.valueOf(currentMessageID));
            sendXmpp(uri, searchCommand.toJsonString());

            lastSearchID = currentMessageID;
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Sends a search query for the next sequence for a given search.
     * 
     * @param uris - a string representation of a peer uri to send this message to.
     * @param folder - the folder to search.
     * @param term - the search term.
     * @param seq - the search sequence number.
     */
    public static void continueSearchComputer(List<String> uris, String folder, String term, int seq)
    {
        synchronized (xmppLock)
        {
            // We need to resend the last search term for each peer, but with
            // the next sequence in the folder

            // Determine search options, no new searching taking place, always
            // returning the next value in the already existing search
            int options = 2;

            // Prepare the request
            JsonSearchFileRequest request = new JsonSearchFileRequest(folder, term, options);

            // Prepare the command to send to the peer
            JsonCommand searchCommand = new JsonCommand(VirtualChannels.CLIENT_SEARCHFILE,
                    request.toJsonString(), String.valueOf(seq));

            // Send to the peers
            Iterator<String> iter = uris.iterator();
            while (iter.hasNext())
            {
                // Send to each peer
                String uri = iter.next();
                sendXmpp(uri, searchCommand.toJsonString());
            }
            // The message carries the caller's seq, not currentMessageID. The counter is not
            // advanced and lastSearchID is not changed.
            lastSentMessageID = seq;
        }
    }

    /**
     * Send this xmpp message through the JingleWrapper class.
     * 
     * @param to - the recepient's uri.
     * @param message - the message to send.
     */
    private static void sendXmpp(String to, String message)
    {
        JingleWrapper.getInstance().sendXmpp(to, message);
    }

    /**
     * Sends a file key request. To be used with NFC.
     * 
     * @param uri - uri of the recepient.
     * @param fileName - name of the file to send.
     */
    public static void sendRequestFileKey(String uri, String fileName)
    {
        synchronized (xmppLock)
        {
            JSONObject jSonCommand = new JSONObject();
            try
            {
                // If the put fails, nothing is sent and the id is not advanced.
                jSonCommand.put(NfcUtils.NfcKeys.FILE_NAME.getName(), fileName);
            }
            catch (JSONException e)
            {
                LogWrapper.e("Unable to request file.", e);
                return;
            }
            JsonCommand requestKey = new JsonCommand(
                    VirtualChannels.CLIENT_SHAREFILE, jSonCommand.toString(),
                    String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(uri, requestKey.toJsonString());
            lastSentMessageID = currentMessageID;
            currentMessageID++;
        }
    }

    /**
     * Getter for last file request.
     * 
     * @return JSONFileRequest the last file request.
     */
    public static JSONFileRequest getLastRequest()
    {
        return lastRequest;
    }
}
