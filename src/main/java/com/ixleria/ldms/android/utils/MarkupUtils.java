/*
 * Turns plain comment text into a SpannableString with emoticon images and quote styling.
 * getMarkupText scans left to right, overlaying an ImageSpan for each emoticon key found in the
 * static map. It then hands the same spannable to checkForQuotesAndAdd, which styles one
 * [Q]...[/Q] pair per recursive pass. Spans only overlay characters, so offsets in the original
 * string stay valid for every pass.
 */
package com.ixleria.ldms.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.ixleria.ldms.android.R;

import java.util.HashMap;
import java.util.Map;

public class MarkupUtils {


    /**
     * Each changer string must keep the length of the marker it replaces (3 and 4 characters),
     * since later passes apply offsets found in the changed copy to the original spannable. These
     * fields are public and non-final, so a new value must keep those lengths.
     */
    public static  String QUOTE_START = "[Q]";
    public static  String QUOTE_END = "[/Q]";
    public static  String QUOTE_START_CHANGER ="___";
    public static  String QUOTE_END_CHANGER ="____";


    /**
     * Keys are 2 or 3 characters long, the only lengths getMarkupText looks up, so a longer key
     * would never match.
     */
    private static Map<String, Integer> smilesMap = new HashMap<>();

    static {
        smilesMap.put(":D",R.drawable.grin);
        smilesMap.put(":-D",R.drawable.grin);

        smilesMap.put(":(",R.drawable.frown);
        smilesMap.put(":-(",R.drawable.frown);

        smilesMap.put(":)",R.drawable.smile);
        smilesMap.put(":-)",R.drawable.smile);

        smilesMap.put(":P",R.drawable.tongue);
        smilesMap.put(":-P",R.drawable.tongue);

        smilesMap.put(":-*",R.drawable.kiss);
        smilesMap.put(":*",R.drawable.kiss);

        smilesMap.put(":O",R.drawable.gasp);
        smilesMap.put(":-O",R.drawable.gasp);

        smilesMap.put(">:(",R.drawable.grumpy);

        smilesMap.put("8)",R.drawable.glasses);
        smilesMap.put("8-)",R.drawable.glasses);

        smilesMap.put("B-|",R.drawable.sunglasses);

        smilesMap.put(">:O",R.drawable.upset);

        smilesMap.put("o.O",R.drawable.confused);

        smilesMap.put("O:)",R.drawable.angel);

        smilesMap.put("3:)",R.drawable.devil);

        smilesMap.put(":-/",R.drawable.unsure);
        smilesMap.put(";)",R.drawable.wink);
        smilesMap.put(";-)",R.drawable.wink);

        smilesMap.put(":'(",R.drawable.cry);
    }


    public static SpannableString getMarkupText(String textStr, Context context) {
        SpannableString text = new SpannableString(textStr);
        int i = 0;

        // The loop needs at least two characters left, so text shorter than 2 gets no emoticons;
        // near the end text3 stays empty, which is never a key.
        while (i < textStr.length() - 1) {
            String text3 = "";
            if (i+3 <= textStr.length()) {
                text3 = textStr.substring(i, i+3);
            }

            String text2 = textStr.substring(i, i+2);

            // Three-character keys are tried first so that ">:(" is not read as ":(". Example: in
            // "a:-)" position 1 matches ":-)", the span covers 1 to 4, and i moves to 4, ending
            // the loop.
            if (smilesMap.containsKey(text3)) {

                // найден эмотикон из 3-ех символов
                // получаем id иконки в drawable
                int id = smilesMap.get(text3);

                // создаем из png контекстно-зависимый Drawable
                Drawable drawable = context.getResources().getDrawable(id);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                // накладываем span
                ImageSpan imgSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                text.setSpan(imgSpan, i, i + text3.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Together with the i++ below this skips all three matched characters, so emoticon
                // spans never overlap.
                i = i + 2;


            } else if (smilesMap.containsKey(text2)) {
                // найден эмотикон из 2-ух символов
                // получаем id иконки в drawable
                int id = smilesMap.get(text2);

                // создаем из png контекстно-зависимый Drawable
                Drawable drawable = context.getResources().getDrawable(id);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                // накладываем span
                ImageSpan imgSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                text.setSpan(imgSpan, i, i + text2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Together with the i++ below this skips both matched characters.
                i = i + 1;
            }
            i++;
        }

        checkForQuotesAndAdd(textStr, text, context);

        return text;
    }

    /**
     * Each pass styles the first [Q] and the first [/Q] after it. Those markers are then swapped
     * for underscores in a copy, so the next pass finds the following pair at the same offsets.
     */
    private static void checkForQuotesAndAdd(String textStr, SpannableString text, Context context) {
        String afterChange = "";
        int startIndex = textStr.indexOf(QUOTE_START);
        // When [Q] is absent indexOf returns -1, which as a start offset searches from 0; the pair
        // is styled only when both markers are found.
        int endIndex = textStr.indexOf(QUOTE_END, startIndex);

        if (startIndex != -1 && endIndex != -1) {
            afterChange = changeFirstQuoteSymbols(startIndex, endIndex, textStr);

            Drawable quoteDrawable = context.getResources().getDrawable(R.drawable.edit_quotation_icon);
            quoteDrawable.setBounds(0, 0, quoteDrawable.getIntrinsicWidth(), quoteDrawable.getIntrinsicHeight());

            // накладываем span
            ImageSpan quoteStart = new ImageSpan(quoteDrawable, ImageSpan.ALIGN_BASELINE);
            ImageSpan quoteEnd = new ImageSpan(quoteDrawable, ImageSpan.ALIGN_BASELINE);
            text.setSpan(quoteStart, startIndex, startIndex + QUOTE_START.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(quoteEnd, endIndex, endIndex + QUOTE_END.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Grey covers the opening marker and the quoted text up to, but not including, the
            // closing marker.
            text.setSpan(new ForegroundColorSpan(Color.GRAY), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }


        // afterChange stays empty when no pair was styled, which ends the recursion; otherwise
        // each pass replaces one pair, so the depth equals the number of pairs.
        int nextStartIndex = afterChange.indexOf(QUOTE_START);
        int nextEndIndex = afterChange.indexOf(QUOTE_END);

        if (nextStartIndex != -1 && nextEndIndex != -1) {
            checkForQuotesAndAdd(afterChange, text, context);
        }
    }

    /**
     * Example: with startIndex 0 and endIndex 5, "[Q]hi[/Q]!" becomes "___hi____!", the same
     * length of 10.
     */
    private static String changeFirstQuoteSymbols(int startIndex, int endIndex, String text) {
        return text.substring(0, startIndex) + QUOTE_START_CHANGER + text.substring(startIndex + QUOTE_START.length(), endIndex) + QUOTE_END_CHANGER + text.substring(endIndex + QUOTE_END.length());
    }
}
