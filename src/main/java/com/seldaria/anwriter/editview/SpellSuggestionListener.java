/*
 * Receives per-word spell checker results for the editor and records them in its word table. Each
 * result's cookie is mapped back to a word through cookieToWord, and the matching SpellWord in
 * wordInfos gets a status and its suggestions. The editor is then redrawn so its marks can update.
 * A result whose cookie maps to no word changes no status.
 */
package com.seldaria.anwriter.editview;

import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;

import com.seldaria.anwriter.regex.SpellWord;

public class SpellSuggestionListener implements SpellCheckerSession.SpellCheckerSessionListener {

    final SyntaxEditText editor;

    public SpellSuggestionListener(final SyntaxEditText editIn) {
        editor = editIn;
    }

    /**
     * Sentence-level results are ignored here; only onGetSuggestions updates word state.
     */
    @Override
    public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] ignored) {

    }

    @Override
    public void onGetSuggestions(SuggestionsInfo[] suggestionsInfos) {

        String suggStr = new String();

        for (int i = 0; i < suggestionsInfos.length; ++i) {

            int flags = suggestionsInfos[i].getSuggestionsAttributes();
            final Integer ck = suggestionsInfos[i].getCookie();

            if (editor.cookieToWord.containsKey(ck)) {
                final String w = editor.cookieToWord.get(ck);
                final SpellWord wi = editor.wordInfos.get(w);

                // flag 2: the word looks like a typo; status 2 marks it misspelled, 1 correct
                if ((flags & 2) != 0 && wi.status != 1) {
                    // Reached only if the word is not already marked correct, so status 1 is never
                    // downgraded. Each suggestion is added to the word's list.
                    wi.status = 2;

                    for (int k = 0; k < suggestionsInfos[i].getSuggestionsCount(); ++k) {
                        suggStr += ("|" + suggestionsInfos[i].getSuggestionAt(k));
                        wi.suggestions.add(suggestionsInfos[i].getSuggestionAt(k));
                    }
                } else {
                    wi.status = 1;
                }
            }

            // suggStr collects a text summary of each result's index, cookie, word, flags and
            // suggestions.
            suggStr += (i + " " + suggestionsInfos[i].getCookie() + " " + editor.cookieToWord.get(suggestionsInfos[i].getCookie()) + " " + suggestionsInfos[i].getSuggestionsAttributes() + " [");

            for (int j = 0; j < suggestionsInfos[i].getSuggestionsCount(); ++j) {
                suggStr += ("|" + suggestionsInfos[i].getSuggestionAt(j));
            }
        }
        editor.invalidate();
    }

}
