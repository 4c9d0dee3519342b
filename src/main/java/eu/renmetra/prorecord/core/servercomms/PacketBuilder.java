package eu.renmetra.prorecord.core.servercomms;

import com.google.gson.Gson;

/** Klasa zawiera metody tworzące pakiet zakodowany algorytmem Base64
 *
 */
public class PacketBuilder {

    /** Metoda tworzy pakiet, który przekazywany jest do serwera razem z treścią danych.
     * Generyczna metoda pracuje z generycznym typem danych.
     * Podanie parametru z informacjami o konkretnym typie jest konieczne, aby prawidłowo zadziałał mechanizm GSON
     * @param accountInfo - nazwa konta -> służy weryfikacji
     * @param requestCode - znacznik zapytania
     * @param dataObject - treść danych
     * @param classOfData - jakim typem ma być skonwersowana treść danych
     * @param <T> - typ, do którego ma być skonwersowana treść danych,
     *            niezależnie od tego, zawartość objektu i tak jest pakowana do JSONA,
     *            a parametr typu informuje, jak mają być zinterpretowane wartości w JSON
     * @return Base64 pakietu po zakodowaniu i konwersji do JSON
     */
    public static <T> String packetFactory(String accountInfo, int requestCode, T dataObject, Class<T> classOfData) {
        String[] dataArray = new String[] { //Pakuj...
            PacketHeader.headerFactory(accountInfo, requestCode), //Kodowana nazwa konta + znacznik zapytania
            PacketEncoder.encode(dataObject, classOfData) //Kodowana zawartość treści
        };

        Gson gson = new Gson();
        return PacketEncoder.toBase64(gson.toJson(dataArray)); //Koduj Base64 tak, aby pakiet był gotowy do wysłania
    }

    /** Metoda tworzy pakiet, który przekazywany jest do serwera,
     * gdy jedyne, co serwer ma zrobić, to wysłać odpowiedź
     * @param accountInfo - nazwa konta -> służy weryfikacji
     * @param requestCode - znacznik zapytania
     * @return Base64 pakietu po zakodowaniu i konwersji do JSON
     */
    public static String packetFactory(String accountInfo, int requestCode) {
        String[] dataArray = new String[] { //Pakuj...
                PacketHeader.headerFactory(accountInfo, requestCode) //Kodowana nazwa konta + znacznik zapytania
        };

        Gson gson = new Gson();
        return PacketEncoder.toBase64(gson.toJson(dataArray)); //Koduj Base64 tak, aby pakiet był gotowy do wysłania
    }
}
