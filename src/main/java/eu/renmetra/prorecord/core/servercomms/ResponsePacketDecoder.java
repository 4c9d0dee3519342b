package eu.renmetra.prorecord.core.servercomms;

import com.google.gson.Gson;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.features.FeaturesOption;

/** Klasa dekoduje pakiety odpowiedzi serwera
 */
public class ResponsePacketDecoder {

    private static final String TAG = "ResponsePacketDecoder";

    /** Metoda dekoduje pakiet odpowiedzi dla każdego klienta.
     * @param requestCode - 1: zażądano informacji o przedmiotach zakupu
     * @param data - treść odpowiedzi serwera (tablica JSON)
     * @return tablica opcji, które trzeba obsłużyć
     */
    public static FeaturesOption[] decodeFeaturesPacket(String accountName, int requestCode, String data) throws ResponsePacketException {
        FeaturesOption[] options = null;

        PacketEncoder.encode(accountName, String.class);
        Gson gson = new Gson();
        String[] dataArray = null;

        try {
            dataArray = gson.fromJson(data, String[].class);
        } catch (IllegalStateException e) {
            Logger.log(TAG, data);
        }

        // Sprawdź, czy signatura, którą ma w sobie, pakieta pasuje do zakodowanego account name
        if(!dataArray[1].contentEquals(
                PacketEncoder.encode(accountName, String.class)
        )) {
            // Zrzuć, jeśli signatura się nie zgadza
            throw new ResponsePacketException("Blad weryfikacji sygnatury konta");
        }

        if(requestCode == PacketHeader.REQUEST_GET_FEATURE_INFO) {
            // Zawartość danych jest zależna od typu zapytania
            int response = Integer.valueOf(dataArray[0]);
            // Sprawdź, czy serwer przeszedł do etapu przygotowania odpowiedzi
            if(response == PacketHeader.CONFIRMATION_OK) {
                // Sprawdź, czy serwer zwrócił poprawną odpowiedź na zapytanie
                if (dataArray.length == 3) {
                    options = PacketEncoder.decode(dataArray[2], FeaturesOption[].class);
                }
            }
        }

        return options;
    }

    /** Metoda dekoduje pakiet odpowiedzi, gdy klient żąda potwierdzenia, czy serwer jest dostępny.
     * Przy okazji weryfikuje nazwę konta (zakodowaną sygnaturę).
     * @param data - treść odpowiedzi serwera (tablica JSON)
     * @return true, jeśli serwer jest aktywny
     */
    public static boolean decodeIsAlivePacket(String accountName, int requestCode, String data) throws ResponsePacketException {
        PacketEncoder.encode(accountName, String.class);

        try {
            /// Sprawdź, czy serwer jest dostępny.
            Gson gson = new Gson();
            String[] dataArray = null;
            boolean ret = false;

            try {
                dataArray = gson.fromJson(data, String[].class);
            } catch (IllegalStateException e) {
                Logger.log(TAG, data);
            }

            /**Sprawdź, czy signatura, którą ma w sobie, pakieta pasuje do zakodowanego account name*/
            if (dataArray[1].contentEquals(PacketEncoder.encode(accountName, String.class)) &&
                    (requestCode == PacketHeader.REQUEST_GET_SERVER_ALIVE) &&
                    (Integer.valueOf(dataArray[0]) == PacketHeader.CONFIRMATION_OK)) {
                ret = true;
            }

            return ret;
        } catch (Exception e) {
            throw new ResponsePacketException("Error decoding isServerAlivePacket");
        }

    }



    /** Metoda dekoduje odpowiedź serwera na zapytania:
     *  REQUEST_START_PURCHASE
     *  REQUEST_FINALIZE_PURCHASE
     *
     * @param data - treść odpowiedzi serwera (tablica JSON)
     * @return true, jeśli serwer potwierdził zapytanie
     */
    public static boolean decodeSetPurchaseResponse(String accountName, int requestCode, String data) throws ResponsePacketException {
        PacketEncoder.encode(accountName, String.class);

        try {
            Gson gson = new Gson();
            String[] dataArray = null;
            boolean ret = false;

            try {
                dataArray = gson.fromJson(data, String[].class);
            } catch (IllegalStateException e) {
                Logger.log(TAG, data);
            }

             /**Sprawdź, czy signatura, którą ma w sobie, pakieta pasuje do zakodowanego account name*/
            if (dataArray[1].contentEquals(PacketEncoder.encode(accountName, String.class)) &&
                    (requestCode == PacketHeader.REQUEST_START_PURCHASE || requestCode == PacketHeader.REQUEST_FINALIZE_PURCHASE) &&
                    (Integer.valueOf(dataArray[0]) == PacketHeader.CONFIRMATION_OK)) {
                ret = true;
            }

            return ret;
        } catch (Exception e) {
            throw new ResponsePacketException("Error decoding setPurchaseResposne");
        }

    }
}
