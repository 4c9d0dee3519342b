package eu.renmetra.prorecord.core.servercomms;

import java.util.List;

public class KeyGen {
    
    private static final String TAG = "KeyGen";

    public KeyGen(){

    }

    private List<String> partKeys;

    //Metoda przestawia znaki tekstu, dzieląc go na równe grupy znaków
    public String encodeKey(String oryginalKey){
        int divValue = 0;
        for(int i=40; i>=1; i--) {
            if(oryginalKey.length() % i == 0) {
                divValue = i; //Taka wartość gwarantuje równy podział tekstu wejściowego
                break;
            }
        }
        int charsCount = (int)(oryginalKey.length() / divValue); //Liczba znaków w każdej podgramupie
        StringBuilder sb = new StringBuilder();
        for(int currChar=0; currChar<charsCount; currChar++) {
            for(int currDiv=0; currDiv<divValue; currDiv++) {
                sb.append(oryginalKey.charAt(currDiv*charsCount+currChar));
            }
        }
        return sb.toString();
    }

    //Metoda odwraca przestawienie znaków wykonane przez encodeKey
    public String decodeKey(String oryginalKey){
        int divValue = 0;
        for(int i=40; i>=1; i--) {
            if(oryginalKey.length() % i == 0) {
                divValue = i; //Taka wartość gwarantuje równy podział tekstu wejściowego
                break;
            }
        }

        int charsCount = (int)(oryginalKey.length() / divValue); //Liczba znaków w każdej podgramupie
        int sw = divValue;
        divValue = charsCount;
        charsCount = sw;

        StringBuilder sb = new StringBuilder();
        for(int currChar=0; currChar<charsCount; currChar++) {
            for(int currDiv=0; currDiv<divValue; currDiv++) {
                sb.append(oryginalKey.charAt(currDiv*charsCount+currChar));
            }
        }
        return sb.toString();
    }
}
