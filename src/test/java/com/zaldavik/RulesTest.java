/*
 * Unit checks, run under the app's Robolectric runner, for the XML parsing in XmlWrapper and the
 * filtering in OnItemSelectedListenerWrapper. The category test parses one answer and then reads
 * three things: the nested Dictionary tree it returns, the flat list XmlWrapper keeps from that
 * parse, and the stamp ApplicationState compares. So parseCategoryList must run before getCatList
 * and isCategoryListUpToDate are read. The pager test drives the wrapper with a counting listener
 * and traces which selections get through.
 */
package com.zaldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.zaldavik.data.CategoryItem;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the jobs rest on: reading the backend's answers and the pager's selections. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    /**
     * Turns a literal answer into UTF-8 bytes, so each parser reads it as it would read a response
     * stream.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The cast is unchecked: a node whose item is not a CategoryItem throws ClassCastException,
     * which fails the test.
     */
    private static String name(Dictionary node) {
        return ((CategoryItem) node.getDictionaryItem()).mName;
    }

    @Test
    public void categoryAnswerNestsSubCategoriesAndRecordsItsStamp() throws IOException {
        // Shape of the tree: root holds Vehicles (Cars, which holds Vans, then Bicycles) and
        // Electronics. The last_modified value 7 is the stamp checked at the end.
        Dictionary root = XmlWrapper.parseCategoryList(xml("<categories last_modified=\"7\">"
                + "<category id=\"385\" name=\"Vehicles\" pic=\"385\"><category id=\"1001\" name=\"Cars\" pic=\"385\">"
                + "<category id=\"2001\" name=\"Vans\" pic=\"385\"/></category>"
                + "<category id=\"1002\" name=\"Bicycles\" pic=\"385\"/></category>"
                + "<category id=\"386\" name=\"Electronics\" pic=\"386\"/></categories>"));
        // The root's children are only the two top categories; the deeper ones hang below
        // Vehicles.
        assertEquals(2, root.getNbrOfChildren());
        assertEquals(2, root.getChild(0).getNbrOfChildren());
        assertEquals("Vans", name(root.getChild(0).getChild(0).getChild(0)));
        assertEquals("Bicycles", name(root.getChild(0).getChild(1)));
        assertEquals("Electronics", name(root.getChild(1)));
        // The pic attribute arrives as the int mPicId, so Bicycles' "385" reads as 385.
        assertEquals(385, ((CategoryItem) root.getChild(0).getChild(1).getDictionaryItem()).mPicId);
        List<String> flat = new ArrayList<>();
        // getCatList is filled by the parse above, in document order, depth first: a parent comes
        // before its children, and Vans comes before its uncle Bicycles.
        for (CategoryItem item : XmlWrapper.getCatList()) {
            flat.add(item.mName);
        }
        assertEquals(List.of("Vehicles", "Cars", "Vans", "Bicycles", "Electronics"), flat);
        // Only the stamp read from last_modified, "7", counts as up to date; any other, such as
        // "8", does not.
        assertTrue(ApplicationState.isCategoryListUpToDate("7"));
        assertFalse(ApplicationState.isCategoryListUpToDate("8"));
    }

    @Test
    public void refusedAnswersGiveNoResult() throws IOException {
        // An error element in place of login data yields null, not a half-filled object.
        assertNull(XmlWrapper.parseLoginInfo(xml("<error message=\"wrong email or password\"/>")));
        // Code 0 gives -1 whatever the id; code 100 gives back the id, 5, so 100 is the success
        // code.
        assertEquals(-1, XmlWrapper.parsePlaceAdResult(xml("<result code=\"0\" id=\"5\"/>")));
        assertEquals(5, XmlWrapper.parsePlaceAdResult(xml("<result code=\"100\" id=\"5\"/>")));
        // The same codes decide the boolean results: 0 gives false and 100 gives true.
        assertFalse(XmlWrapper.parseModifyWatchResult(xml("<result code=\"0\" id=\"-1\"/>")));
        assertTrue(XmlWrapper.parseEditAdResult(xml("<result code=\"100\" id=\"5\"/>")));
    }

    @Test
    public void pagerPassesOnASelectionOnlyWhenThePageChanges() {
        // calls[0] counts forwarded selections and calls[1] counts nothing-selected events; they
        // are kept in an array so the anonymous listener can change them.
        int[] calls = new int[2];
        OnItemSelectedListenerWrapper wrapper = new OnItemSelectedListenerWrapper(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calls[0]++;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                calls[1]++;
            }
        });
        // The first selection, position 0 with a null parent, is swallowed: the count stays 0.
        wrapper.onItemSelected(null, null, 0, 0);
        assertEquals(0, calls[0]);
        // Position 2 is forwarded once; the same position again from the same null parent is not,
        // so the count is 1.
        wrapper.onItemSelected(null, null, 2, 2);
        wrapper.onItemSelected(null, null, 2, 2);
        assertEquals(1, calls[0]);
        Spinner next = new Spinner(RuntimeEnvironment.getApplication());
        // A different parent at position 0 is not forwarded; position 1 on that parent is, which
        // makes 2.
        wrapper.onItemSelected(next, null, 0, 0);
        assertEquals(1, calls[0]);
        wrapper.onItemSelected(next, null, 1, 1);
        assertEquals(2, calls[0]);
        // Going back to the null parent at position 0 is now forwarded (3), unlike the very first
        // call.
        wrapper.onItemSelected(null, null, 0, 0);
        assertEquals(3, calls[0]);
        // onNothingSelected passes straight through to the wrapped listener.
        wrapper.onNothingSelected(null);
        assertEquals(1, calls[1]);
    }
}
