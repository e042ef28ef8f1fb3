/*
 * Handles navbar messages from a registration page by switching the left button's icon between
 * back and cancel, and closes the activity when that button is tapped. init runs a script that
 * checks the page for a cancel input, so the page sends a navbar message choosing the matching
 * icon.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;

public class RegisterUI implements OnClickListener, BGUI {
    private final Activity act;
    
    RegisterUI(Activity act) {
        this.act = act;
        ImageButton leftButton = act.findViewById(R.id.leftButton);
        leftButton.setOnClickListener(this);
    }
    
    @Override
    public boolean handleScriptMessage(WebView view, String message) {
        boolean rc = true;
        // "navbar/cancel" selects the cancel icon; any other text after the prefix selects the
        // back icon.
        if(message.startsWith("navbar/")) {
            ImageButton b = act.findViewById(R.id.leftButton);
            int id = R.drawable.navbar_back;
            if(message.substring(7).equals("cancel")) {
                id = R.drawable.navbar_cancel;
            }
            b.setImageResource(id);
        } else {
            rc = false;
        }
        return rc;
    }
    
    @Override
    public void init(WebView view) {
        // set Cancel icon for appropriate RegWiz pages
        view.loadUrl("javascript:"
                + "location='obdevo:navbar%252F'"
                + "+($('input[name=\"sm.action.cancel\"]').length?'cancel':'back')");
    }

    @Override
    public void onClick(View v) {
        // Only the activity's own left button finishes the activity; clicks from any other view
        // are ignored.
        if(v.equals(act.findViewById(R.id.leftButton))) {
            act.finish();
        }
    }

}
