package com.garrelia.library.views;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

/**
 * onCreate sets no content view, so the activity shows an empty window.
 */
public class PListActivity extends Activity { 
	private ListView mList;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
}
