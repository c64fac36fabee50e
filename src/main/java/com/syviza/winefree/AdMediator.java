/*
 * Censors text against a fixed list of lowercase terms: doCensor checks each term in turn and
 * swaps every case-insensitive whole-word match for REPLACEMENT repeated once per character of the
 * term.
 */
package com.syviza.winefree;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// This class implements word filtering
public class AdMediator
{
    public static final int INTERVAL = 1800;
    public static final String REPLACEMENT = ""; // Replace offensive words with this string

    public static List<String> censoredWords = Arrays.asList(
            "fuck", "shit", "ass",
            "sex", "xxx", "porn",
            "anal", "erotic", "dick",
            "cock", "penis", "lust",
            "playboy", "penthouse");

    public static String doCensor(String theText)
{
    String wrkText = theText;
    for ( String word : censoredWords )
    {
        // The cheap substring test on a lowercased copy skips the regex for terms that are absent;
        // the terms are plain letters, so they go into the pattern unescaped.
        if ( wrkText.toLowerCase(Locale.US).contains(word) )
        {
            int wrdLen = word.length();
            String bleep = "";
            for ( int i = 0; i < wrdLen; i++ )
            {
                bleep += REPLACEMENT;
            }
            // Whole words only, in any case, so words that merely contain a term stay as they are.
            wrkText = wrkText.replaceAll("(?i)\\b" + word + "\\b",bleep);
        }
    }

    return wrkText;
}
}
