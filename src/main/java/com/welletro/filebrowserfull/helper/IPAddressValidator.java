package com.welletro.filebrowserfull.helper;

import java.util.regex.Pattern;

/**
 * Tells a dotted IPv4 address from a host name.
 */
public class IPAddressValidator {

    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private static final Pattern IPV4 = Pattern.compile(OCTET + "\\." + OCTET + "\\." + OCTET + "\\." + OCTET);

    /**
     * True for four dot-separated numbers of 0 to 255, such as "192.168.0.1"; false for null,
     * "256.1.1.1" or "example.com".
     */
    public boolean validate(String host) {
        return host != null && IPV4.matcher(host).matches();
    }
}
