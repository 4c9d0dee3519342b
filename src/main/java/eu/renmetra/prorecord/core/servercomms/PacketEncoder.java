package eu.renmetra.prorecord.core.servercomms;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.features.FeaturesOption;

import java.nio.charset.Charset;

/** Klasa koduje i dekoduje pakiety
 *
 */
public class PacketEncoder {

    private static final String TAG = "PacketEncoder";

    /** Metoda koduje tekst przekazany w parametrze za pomocą algorytmu Base64 z biblioteki android.util.*
     * @param data - tekst do zakodowania algorytmem Base64
     * @return tekst zakodowany (Base64)
     */
    public static String toBase64(final String data){
        return Base64.encodeToString(data.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_CLOSE | Base64.NO_WRAP);
    }

    /** Metoda odkodowywuje tekst przekazany w parametrze za pomocą algorytmu Base64 z biblioteki android.util.*
     * @param data - tekst do rozkodowania algorytmem Base64
     * @return tekst rozkodowany
     */
    public static String fromBase64(final String data){
        byte[] ret = Base64.decode(data.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_CLOSE | Base64.NO_WRAP);
        return new String(ret);
    }

    /** Metoda zamienia obiekt na String (JSON).
     * Umożliwia budowanie stringa, który ma treść.
     * Musi zostać przekazana informacja o rodzaju klasy zamienianego obiektu
     * @param obj - obiekt do zmiany na JSON
     * @param classOfT - odwołanie do klasy, do jakiej ma zostać przekonwertowany JSON
     * @return String po konwersji przez GSON
     */
    public static <T> String toJson(final T obj, Class<T> classOfT){
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(FeaturesOption.class, new FeaturesOptionClassAdapter());
        Gson gson = gsonBuilder.create();

        return gson.toJson(obj, classOfT);
    }

    /** Metoda zamienia String (JSON) na generyczny obiekt, wskazany parametrem klasy.
     * Musi zostać przekazana informacja o rodzaju klasy, a nie o typie generycznym obiektu
     * @param json - tekst JSON
     * @param classOfT - klasa obiektu wynikowego
     * @return obiekt zdeserializowany z tekstu JSON
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(FeaturesOption.class, new FeaturesOptionClassAdapter());
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, classOfT);
    }

    /** Metoda zamienia obiekt na JSON i dodatkowo zaciemnia powstały string
     * @param data - dane do zaciemnienia i zapisania
     * @return String zakodowany (Base64)
     */
    public static <T> String encode(T data, Class<T> classOfT) {
        String objectString = toJson(data, classOfT); //Zawiera informacje o nazwaniu pól (żeby w JSON było ładnie)
        Logger.log(TAG, "Object string after JSON: " + objectString);
        objectString = toBase64(objectString);
        KeyGen keyGen = new KeyGen();

        for(int i = 0; i < objectString.length(); i++) {
            objectString = keyGen.encodeKey(objectString);
        }

        return toBase64(objectString);
    }

    /** Metoda odwraca zaciemnienie wykonane przez encode i odtwarza obiekt
     * @param data - Base64 danych
     * @return obiekt zdeserializowany z tekstu JSON
     */
    public static <T> T decode(String data, Class<T> classOfT) {
        data = fromBase64(data);
        KeyGen keyGen = new KeyGen();

        for(int i = 0; i < data.length(); i++) {
            data = keyGen.decodeKey(data);
        }

        return fromJson(fromBase64(data), classOfT);
    }
}
