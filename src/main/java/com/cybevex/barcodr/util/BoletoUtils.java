/*
 * Turns a 44-digit barcode into a typed-line digit string with check digits. calculaLinha strips
 * the input, picks a layout from the first digit, and calls modulo10 or modulo11Banco on each
 * block. The two helpers share no state and each ignores non-digits, so they can be called in any
 * order.
 */
package com.cybevex.barcodr.util;

public class BoletoUtils {

    public static String calculaLinha(String barras)
    {
        // Spaces, dots and other non-digits are dropped before the length check, so formatted
        // input still counts; a null barras throws NullPointerException here.
        String linha = barras.replaceAll("[^0-9]","");
        if (linha.length() != 44) {
            return null;
        }else{
            // When the first digit is 8, the result is four 11-digit blocks, each followed by one
            // check digit, for 48 digits in all; the digit at index 2 picks the algorithm, with 6
            // or 7 using modulo10 and anything else using modulo11Banco.
            if ("8".equals(linha.substring(0,1))) {
                String tipo = linha.substring(2,3);
                String p1 = linha.substring(0, 11);
                String p2 = linha.substring(11, 22);
                String p3 = linha.substring(22, 33);
                String p4 = linha.substring(33, 44);

                boolean usarMod10 = "6".equals(tipo) || "7".equals(tipo);
                if(usarMod10){
                    return p1 + modulo10(p1) + p2 + modulo10(p2) + p3 + modulo10(p3) + p4 + modulo10(p4);
                } else {
                    return p1 + modulo11Banco(p1) + p2 + modulo11Banco(p2) + p3 + modulo11Banco(p3) + p4 + modulo11Banco(p4);
                }
            }else{
                // Any other first digit reorders the barcode: blocks of 9, 10 and 10 digits each
                // get a modulo10 digit, followed by the barcode's own check digit at index 4 and
                // then the 14 digits from index 5, giving 47 digits.
                String p1 = linha.substring(0, 4) + linha.substring(19, 20) + linha.substring(20, 24);
                String p2 = linha.substring(24, 29) + linha.substring(29, 34);
                String p3 = linha.substring(34, 39) + linha.substring(39, 44);
                String p4 = linha.substring(4, 5);
                String p5 = linha.substring(5, 19);
                // The check digit is recomputed over the 43 digits other than index 4; a mismatch
                // returns null instead of a line.
                int dg = modulo11Banco(linha.substring(0, 4) + linha.substring(5, 44));
                if(dg != Integer.valueOf(p4))
                    return null;
                else
                    return p1 + modulo10(p1) + p2 + modulo10(p2) + p3 + modulo10(p3) + p4 + p5;
            }
        }
    }

    public static int modulo10(String num){
        num = num.replaceAll("[^0-9]","");
        int soma, parcial, mult;
        soma = 0;
        mult = 2;
        // Weights alternate 2,1,2… starting from the rightmost digit, and the two digits of each
        // product are added; for "12": 2*2=4, 1*1=1, sum 5, dv 5.
        for(int i=num.length()-1;i>=0;i--){
            parcial = Integer.valueOf(num.substring(i,i+1)) * mult;
            soma += (parcial % 10) + (parcial / 10);
            if(mult == 2)
                mult = 1;
            else
                mult = 2;
        }
        int resto = soma % 10;
        int dv = 0;
        // The result is always 0–9; empty input sums to 0 and gives 0.
        if(resto == 0)
            dv = 0;
        else
            dv = 10 - resto;
        return dv;
    }

    public static int modulo11Banco(String num){
        num = num.replaceAll("[^0-9]","");
        int soma, parcial, mult;
        soma = 0;
        mult = 2;
        int base = 9;
        int numTmp;
        // Weights cycle from 2 up to 9 starting from the right; for "12": 2*2 + 1*3 = 7, and 11-7
        // gives 4.
        for(int i=num.length()-1;i>=0;i--){
            parcial = Integer.valueOf(num.substring(i,i+1)) * mult;
            soma += parcial;
            if(mult < base)
                mult++;
            else
                mult = 2;
        }

        numTmp = 11 - soma % 11;

        // 11 - sum%11 falls in 1..11; 10 and 11 become 0 and then 1, so the result is always 1..9;
        // for example, sum 22 gives 11 and then 1.
        if(numTmp > 9)
            numTmp = 0;

        if(numTmp == 0)
            numTmp = 1;

        return numTmp;
    }
}
