package eu.renmetra.prorecord.core.servercomms;

import com.google.gson.Gson;

/** Nagłówek pakietu zapytania składa się z tablicy dwóch ciągów znaków:
 zakodowanej nazwy konta i kodu zapytania.
 */
public class PacketHeader {

    public static final int REQUEST_GET_FEATURE_INFO = 1;
    public static final int REQUEST_SET_FEATURE_INFO = 2;
    public static final int REQUEST_GET_SERVER_ALIVE = 3;
    public static final int REQUEST_START_PURCHASE   = 11; /// Pierwszy z dwóch etapów zakupu produktów!
    public static final int REQUEST_FINALIZE_PURCHASE= 12;
    public static final int REQUEST_GET_PURCHASE     = 13;

    public static final int CONFIRMATION_OK = 100;
    public static final int CONFIRMATION_NOT_FOUND = -101;

    private String accountName;
    /** Numer zapytania (jedna ze stałych REQUEST_*)
     */
    private int requestCode;

    /// Creates JSON String out of 2 fields:
    /// Encoded String containing the name of the user on account
    /// Request code
    public static String headerFactory(String accountName, int requestCode) {

        Gson gson = new Gson();
        return gson.toJson(new String[]{
                PacketEncoder.encode(accountName, String.class),
                Integer.toString(requestCode)
                });
    }
}
