package eu.renmetra.prorecord.service.broadcast;

/**
 * One message exchanged between the activity and AudioService: its name, plus an optional info
 * and data part. Parts that were not sent are "" (never null).
 */
public class MessageBundle {

    private static final String LIST_SEPARATOR = ";";

    private final String message;
    private final String messageInfo;
    private final String messageData;

    public MessageBundle(String message, String messageInfo, String messageData) {
        this.message = message != null ? message : "";
        this.messageInfo = messageInfo != null ? messageInfo : "";
        this.messageData = messageData != null ? messageData : "";
    }

    public String getMessage() {
        return message;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    public String getMessageData() {
        return messageData;
    }

    /**
     * Splits a list written as "v1;v2;...;vn;" into its values. The trailing empty entry is
     * dropped, so "a;b;" gives {a, b} and "" gives an empty array.
     * @param packed - values, each followed by ";"
     * @return the values in their order
     */
    public static String[] unpack(String packed) {
        if (packed == null || packed.length() == 0) {
            return new String[0];
        }
        return packed.split(LIST_SEPARATOR);
    }

    @Override
    public String toString() {
        return message + " [" + messageInfo + "][" + messageData + "]";
    }
}
