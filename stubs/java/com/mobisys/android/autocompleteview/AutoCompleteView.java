// Stand-in for the suggestion-fetching auto-complete view: as the user types, the dispatcher's
// response goes through the parser and the parsed list becomes the suggestions (stubs/, see README).
package com.mobisys.android.autocompleteview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.List;

public class AutoCompleteView extends AutoCompleteTextView {

    public interface RequestDispatcher {
        String dispatch();
    }

    public interface Parser {
        List<String> parse(String response);
    }

    private RequestDispatcher requestDispatcher;
    private Parser parser;

    public AutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestDispatcher(RequestDispatcher requestDispatcher) {
        this.requestDispatcher = requestDispatcher;
    }

    public void setParser(Parser parser) {
        this.parser = parser;
    }

    /**
     * Called by AutoCompleteTextView as the text changes: the suggestions are refreshed before the
     * usual filtering runs on them.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (requestDispatcher != null && parser != null) {
            List<String> suggestions = parser.parse(requestDispatcher.dispatch());
            setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, suggestions));
        }
        super.performFiltering(text, keyCode);
    }
}
