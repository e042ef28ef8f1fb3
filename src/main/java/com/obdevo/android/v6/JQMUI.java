/*
 * Turns the short messages sent by the web page into changes to native widgets: the drawer list,
 * two image buttons in the navbar, a row of radio buttons used as tabs, the title text and the
 * window's full-screen flag. Taps on those widgets go back to the page as small scripts, which
 * nexttick defers and loads into the WebView. The menu field is shared state: menu() fills it and
 * the drawer adapter in the same order, and onItemClick uses a row's position to find that row's
 * id in it. Views are looked up on each call, so the layout must already be set when the
 * constructor runs.
 */
package com.obdevo.android.v6;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Default blue golf jQuery mobile UI handler
// It manages a menu drawer, two buttons
// in the navbar and a row of buttons that
// can look like tabs below the navbar.
// This is all driven by the various
// obdevo: messages from the web app.

class JQMUI implements OnClickListener, OnItemClickListener, BGUI {

	/**
	 * Views are looked up through this activity on every call rather than kept in fields.
	 */
	private final Activity act;
    /**
     * Parsed array from the latest "menu/" message, or null before any message or after a failed
     * parse; its indexes match the drawer rows one to one.
     */
    private JSONArray menu = null;
	
	/**
	 * Expects the layout to hold left_drawer, radio, leftButton and rightButton; every child of
	 * radio is cast to RadioButton. The drawer starts empty and gets rows only from menu().
	 */
	JQMUI(Activity act) {
		this.act = act;
		ArrayAdapter<String> drawerAdapter = 
                new ArrayAdapter<String>(act, R.layout.drawer_list_item);
        ListView drawerListView = act.findViewById(R.id.left_drawer);
        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setOnItemClickListener(this);
        ViewGroup radio = act.findViewById(R.id.radio);
        for(int i=0;i<radio.getChildCount();i++) {
            RadioButton b = (RadioButton)radio.getChildAt(i);
            b.setOnClickListener(this);
        }
        ImageButton leftButton = act.findViewById(R.id.leftButton);
        leftButton.setOnClickListener(this);
        ImageButton rightButton = act.findViewById(R.id.rightButton);
        rightButton.setOnClickListener(this);
	}
	
	/**
	 * Maps an image name to a drawable id by prefixing and swapping dashes, e.g. "arrow-left"
	 * looks up "navbar_arrow_left". Returns 0 for a null name or a name with no matching drawable.
	 */
	private int getNavbarDrawable(String name) {
        int id = 0;
        if(null!=name) {
            name = "navbar_"+name.replace('-', '_');
            Resources res = act.getResources();
            id = res.getIdentifier(name, "drawable", act.getPackageName());
        }
        return id;
	}
	
	@Override
	public boolean handleScriptMessage(WebView view, String message) {
	    boolean rc = true;
	    if (message.equals("menu")) {
	        menuToggle();
	    } else if(message.startsWith("menu/")) {
	        menu(message.substring(5));
	    } else if(message.startsWith("navbar/")) {
            ListView drawerListView = act.findViewById(R.id.left_drawer);
            // Replacing the navbar also points the drawer's checked position at INVALID_POSITION,
            // so no real row keeps its checked state.
            drawerListView.setItemChecked(ListView.INVALID_POSITION, true);
	        navbar(message.substring(7));
	    } else if(message.equals("hideToolbar")
	    || message.equals("toolbar")) {
	        // The bare word "toolbar" hides the toolbar, the same as "hideToolbar".
	        toolbarToggle(false);
	    } else if(message.equals("showToolbar")) {
	        toolbarToggle(true);
	    } else if(message.startsWith("toolbar/")) {
	        toolbar(message.substring(8));
	    } else if(message.equals("subtab")) {
	        // A null view makes toolbarSelect pick the first visible tab.
	        toolbarSelect((View)null);
	    } else if(message.startsWith("subtab/")) {
	        toolbarSelect(message.substring(7));
	    } else if(message.equals("hideNavbar")) {
	        View navbar = act.findViewById(R.id.navbar);
	        navbar.setVisibility(View.GONE);
	    } else if(message.equals("showNavbar")) {
            View navbar = act.findViewById(R.id.navbar);
            navbar.setVisibility(View.VISIBLE);
	    } else if(message.equals("hideStatus")) {
	        Window wnd = act.getWindow();
	        // FLAG_FULLSCREEN hides the status bar; showStatus passes 0 with the same mask to
	        // clear only that flag.
	        wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    } else if(message.equals("showStatus")) {
            Window wnd = act.getWindow();
            wnd.setFlags(0,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (message.equals("title")) {
	        // An empty title makes title() fall back to the app name.
	        title("");
	    } else if (message.startsWith("title/")) {
	        title(message.substring(6));
	    } else if(message.startsWith("regurl/")) {
	        regurl(message.substring(7));
	    } else {
	        rc = false;
	    }
	    return rc;
	}

    @Override
    public void init(WebView webView) {
        // Creates BG.supports if it is missing, sets its regurl flag, then calls
        // BG.nativeDo.menu() in the page.
        webView.loadUrl("javascript:BG.supports=BG.supports||{};"
                + "BG.supports.regurl=true;BG.nativeDo.menu()");
    }

    /**
     * Content is a URI-encoded JSON array of objects with "text" and "id". Reset to null first, so
     * a bad array leaves an empty drawer and onItemClick ignores taps. For example,
     * [{"text":"Home","id":"home"}] gives one row "Home".
     */
    private void menu(String content) {
        menu = null;
        try {
            String decoded = Uri.decode(content);
            menu = new JSONArray(decoded);
        } catch (JSONException e) {
            Log.e("ObdeVo", "menu: "+e.getMessage());
        }
        ListView drawerListView = act.findViewById(R.id.left_drawer);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> drawerAdapter = 
                (ArrayAdapter<String>)drawerListView.getAdapter();
        // Cleared before adding so row positions start again at 0 and line up with the new array.
        drawerAdapter.clear();
        if(null!=menu) {
            for(int i=0;i<menu.length();i++) {
                JSONObject item = menu.optJSONObject(i);
                // A missing "text" gives an empty row; an entry that is not an object gives the
                // row "null", since String.valueOf turns a null reference into that word.
                String text = String.valueOf(
                        null==item ? null : item.optString("text"));
                drawerAdapter.add(text);
            }
        }
    }
    
    /**
     * Also run by onClick for a button whose tag is neither a String nor a listener.
     */
    public void menuToggle() {
        DrawerLayout drawerLayout = act.findViewById(R.id.drawer_layout);
        if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }
    
    /**
     * Always updates exactly two buttons. A missing or malformed entry gives a null tag and a
     * transparent image, an entry without an id a null tag, and onClick then treats that button
     * as the menu toggle.
     */
    private void navbar(String content) {
        // For example, [{"image":"arrow-left","id":"back"}] gives the left button the tag "back"
        // and drawable navbar_arrow_left, while the right button gets the null-tag, transparent
        // treatment.
        JSONArray buttons = null;
        try {
            buttons = new JSONArray(Uri.decode(content));
        } catch (JSONException e) {
            Log.e("ObdeVo", "navbar: "+e.getMessage());
        }
        for(int i=0;i<2;i++) {
            JSONObject button = null==buttons ? null : buttons.optJSONObject(i);
            String icon = null==button ? null : button.optString("image");
            String id = null==button ? null : button.optString("id", null);
            int iconId = getNavbarDrawable(icon);
            int buttonId = i == 0 ? R.id.leftButton : R.id.rightButton;
            ImageButton b = act.findViewById(buttonId);
            b.setTag(id);
            b.setImageResource(
                    0!=iconId ? iconId : android.R.color.transparent);
        }
    }
    
    /**
     * Wraps the script in a 1 ms setTimeout and loads it as a javascript: URL, so it runs in a
     * later task of the page. For example, $("#save").click() becomes
     * javascript:setTimeout(function(){$("#save").click()},1). The script is a format argument, so
     * a % inside it is not treated as a format code.
     */
    private void nexttick(String script) {
        String template = "javascript:setTimeout(function(){%s},1)";
        String urlString = String.format(template, script);
        WebView web = act.findViewById(R.id.webview);
        web.loadUrl(urlString);
    }
    
    @Override
    public void onClick(View v) {
        // A String tag on a radio button first updates the native selection, then calls
        // BG.App.subtab with the id. On an image button it clicks the page element "#id".
        // JSONObject.quote makes the id a quoted, escaped string literal.
        Object tag = v.getTag();
        if(tag instanceof String) {
            String id = (String)tag;
            String template = null;
            String content = null;
            if(v instanceof RadioButton) {
                toolbarSelect(v);
                template = "BG.App.subtab(%s)";
                content = JSONObject.quote(id);
            } else {
                template = "$(%s).click()";
                content = JSONObject.quote("#"+id);
            }
            String script = String.format(template, content);
            nexttick(script);
        } else if(tag instanceof OnClickListener) {
            ((OnClickListener)tag).onClick(v);
        } else {
            // Untagged buttons, such as a navbar button whose entry had no id, open or close the
            // drawer.
            menuToggle();
        }
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {
        // Looks up the id at the tapped row's position; a row without an id only closes the
        // drawer.
        JSONObject menuItem = null==menu ? null : menu.optJSONObject(position);
        String idString = null==menuItem ? null : menuItem.optString("id", null);
        if(null!=idString) {
            String jsId = JSONObject.quote("#"+idString);
            String template = "$(%s).click()";
            String script = String.format(template, jsId);
            nexttick(script);
        }
        // The drawer closes and loses its checked row on every tap, whether or not an id was
        // found.
        DrawerLayout dl = act.findViewById(R.id.drawer_layout);
        dl.closeDrawer(Gravity.LEFT);
        ListView dlv = act.findViewById(R.id.left_drawer);
        dlv.setItemChecked(ListView.INVALID_POSITION, true);
    }
    
    /**
     * Resolves the decoded content against the WebView's current URL: a relative path is taken
     * from the current page's directory, and an absolute URL replaces it. Opens RegWizActivity
     * with the result as its Intent data. A parse failure is logged and nothing starts.
     */
    private void regurl(String content) {
        WebView web = act.findViewById(R.id.webview);
        Uri regUri = null;
        try {
            URL myUrl = new URL(web.getUrl());
            URL regUrl = new URL(myUrl, Uri.decode(content));
            regUri = Uri.parse(regUrl.toString());
        } catch (MalformedURLException e) {
            Log.e("ObdeVo", e.getMessage());
        }
        if(null!=regUri) {
            Intent regIntent = new Intent(act, RegWizActivity.class);
            regIntent.setData(regUri);
            act.startActivity(regIntent);
        }
    }
    
    private void title(String content) {
        String txt = Uri.decode(content);
        // An empty decoded title shows the app name instead.
        if(0==txt.length()) {
            txt = act.getString(R.string.app_name);
        }
        TextView title = act.findViewById(R.id.title);
        title.setText(txt);
    }
    
    /**
     * Content is slash-separated; each part is either "id:label" or a label that also serves as
     * the id. Parts are URI-decoded after the split, so encoded slashes stay inside a label. For
     * example, "a:One/b:Two/Three" gives three tabs tagged a, b and Three with left, center and
     * right backgrounds. Parts beyond the number of buttons are dropped, and unused buttons are
     * hidden.
     */
    private void toolbar(String content) {
        String[] txts = content.split("/");
        ViewGroup radio = act.findViewById(R.id.radio);
        int i;
        for(i=0;i<txts.length&&i<radio.getChildCount();i++) {
            RadioButton b = (RadioButton)radio.getChildAt(i);
            int background = R.drawable.radiocenter;
            if(i==0) {
                // RadioButton.toggle only turns a button on, never off, so the first tab ends up
                // checked.
                b.toggle();
                background = R.drawable.radioleft;
            } else if(i+1 >= txts.length) {
                background = R.drawable.radioright;
            }
            b.setBackgroundResource(background);
            String id = txts[i];
            String txt = txts[i];
            int colon = txt.indexOf(':');
            if(colon >= 0) {
                id = txts[i].substring(0, colon);
                txt = txts[i].substring(colon+1);
            }
            b.setTag(Uri.decode(id));
            b.setText(Uri.decode(txt));
            b.setVisibility(View.VISIBLE);
        }
        for(;i<radio.getChildCount();i++) {
            View b = radio.getChildAt(i);
            b.setVisibility(View.GONE);
        }
        toolbarToggle(txts.length > 0);
    }
    
    /**
     * Finds the tab whose tag equals id. A null id or an unmatched tag gives null, and the View
     * overload then selects the first visible tab.
     */
    private void toolbarSelect(String id) {
        ViewGroup radio = act.findViewById(R.id.radio);
        RadioButton b = null;
        if(null!=id) {
            b = radio.findViewWithTag(id);
        }
        toolbarSelect(b);
    }
    
    /**
     * If b is not a RadioButton, the first visible child replaces it. Once b holds a RadioButton
     * the condition fails, so later children are only compared. Exactly that one child ends up
     * checked and all others are unchecked.
     */
    private void toolbarSelect(View b) {
        ViewGroup radio = act.findViewById(R.id.radio);
        for(int i=0;i<radio.getChildCount();i++) {
            RadioButton t = (RadioButton)radio.getChildAt(i);
            if(!(b instanceof RadioButton)
            && t.getVisibility()==View.VISIBLE) {
                b = t;
            }
            t.setChecked(t.equals(b));
        }
    }
    
    private void toolbarToggle(boolean show) {
        View toolbar = act.findViewById(R.id.toolbar);
        toolbar.setVisibility(show?View.VISIBLE:View.GONE);
    }
}
