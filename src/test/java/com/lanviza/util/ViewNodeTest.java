package com.lanviza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewNodeTest {

    @Test
    public void viewTreeNodeNamesVisibilityAndNestsChildren() throws Exception {
        ViewNode root = new ViewNode();
        root.setName("android.widget.FrameLayout");
        root.setVisibility(View.GONE);
        ViewNode child = new ViewNode();
        child.setVisibility(12345);
        root.addChild(child);
        root.addChild(new ViewNode());

        JSONObject parsed = new JSONObject(root.toString());
        assertEquals("gone", parsed.getString("visibility"));
        assertEquals(2, parsed.getJSONArray("children").length());
        assertFalse(parsed.getJSONArray("children").getJSONObject(0).has("visibility"));
    }
}
