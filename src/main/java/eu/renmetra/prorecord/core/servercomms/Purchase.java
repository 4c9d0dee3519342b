package eu.renmetra.prorecord.core.servercomms;

import com.garvidex.basetools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Klasa przechowuje dane pojedynczego zakupu
 *
 */
public class Purchase {

    private static final String TAG = "Purchase";

    private String productId;
    private String purchaseToken;
    private String payload;
    private long purchaseTime;
    private String orderId;
    private int purchaseState;

    /** Metoda próbuje wyciągnąć zmienne zakupu z pojedynczego ciągu znaków json
     * @param json - dane zakupu w postaci JSON
     * @return obiekt zakupu lub null, jeśli json jest niepoprawny
     */
    public static Purchase getInstanceFromJson(String json) {
        Purchase item = new Purchase();
        try {
            JSONObject o = new JSONObject(json);
            item.setProductId(getProperString(o, "productId", ""));
            item.setPurchaseToken(getProperString(o, "purchaseToken", ""));
            item.setPayload(getProperString(o, "developerPayload", ""));
            item.setPurchaseTime(getProperLong(o, "purchaseTime", 0L));
            item.setOrderId(getProperString(o, "orderId", ""));
            item.setPurchaseState(getProperInt(o, "purchaseState", 0));

            Logger.log(TAG, "Returnning item.");
        } catch (JSONException e) {
            Logger.log(TAG, "Returning NULL");
            item = null;
        }

        return item;
    }

    /** Metoda wyciąga zmienne z JSON niezależnie od tego, co zwróci JSON.
     * Nie rzuca wyjątków, zawsze zwraca sensowne wartości dla zwykłych zmiennych.
     * @param j - json, który ma zostać przetworzony
     * @param key - klucz wyciąganej zmiennej
     * @param ret - zwracana wartość w razie niepowodzenia przetwarzania strings
     * @return przetworzony string lub ret, jeśli nie można uzyskać przetworzonego stringa
     */
    private static String getProperString(JSONObject j, String key, String ret) {
        try {
            ret = j.getString(key);
        } catch (JSONException e) {}

        return ret;
    }

    /** Metoda wyciąga zmienne z JSON niezależnie od tego, co zwróci JSON.
     * Nie rzuca wyjątków, zawsze zwraca sensowne wartości dla zwykłych zmiennych.
     * @param j - json, który ma zostać przetworzony
     * @param key - klucz wyciąganej zmiennej
     * @param ret - zwracana wartość w razie niepowodzenia przetwarzania int
     * @return przetworzona wartość lub ret, jeśli nie można uzyskać przetworzonej wartości
     */
    private static int getProperInt(JSONObject j, String key, int ret) {
        try {
            ret = j.getInt(key);
        } catch (JSONException e) {}

        return ret;
    }

    /** Metoda wyciąga zmienne z JSON niezależnie od tego, co zwróci JSON.
     * Nie rzuca wyjątków, zawsze zwraca sensowne wartości dla zwykłych zmiennych.
     * @param j - json, który ma zostać przetworzony
     * @param key - klucz wyciąganej zmiennej
     * @param ret - zwracana wartość w razie niepowodzenia przetwarzania long
     * @return przetworzona wartość lub ret, jeśli nie można uzyskać przetworzonej wartości
     */
    private static long getProperLong(JSONObject j, String key, long ret) {
        try {
            ret = j.getLong(key);
        } catch (JSONException e) {}

        return ret;
    }

    private Purchase() {

    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    @Override
    public String toString() {
        return getProductId();
    }
}
