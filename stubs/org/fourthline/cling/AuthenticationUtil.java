/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): the vendor's token holder, which the stack
 * checks control points against ("null", "same:<ip>" or "diff:<ip>").
 */
package org.fourthline.cling;

public class AuthenticationUtil {
    private static volatile String token = "null";

    public static void saveToken(String value) {
        token = value;
    }

    public static String getToken() {
        return token;
    }
}
