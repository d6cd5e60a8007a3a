/*
 * Builds MenuAdapter directly from item strings of the form id, flag letters and text, split by
 * colons. It checks which ids the filter lets through and which of them are enabled. It also
 * checks when the checked state reaches the listener, and that a string without all three parts is
 * refused.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The drawer's rules: flag letters show, hide and disable items; only shown items count as checked. */
@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {
    /**
     * Lists the ids the adapter currently shows, in its order.
     */
    static List<Long> shown(MenuAdapter menu) {
        List<Long> ids = new ArrayList<>();
        for (int position = 0; position < menu.getCount(); position++) {
            ids.add(menu.getItemId(position));
        }
        return ids;
    }

    @Test
    public void flagsShowHideAndDisableItems() {
        MenuAdapter menu = new MenuAdapter(RuntimeEnvironment.getApplication(),
                new String[] {"1::Always", "2:c:Connected", "3:cB:Connected, backdoor to use", "-"});
        // With no filter, the flagless item and the "-" entry, listed as id 0, are shown.
        assertEquals(List.of(1L, 0L), shown(menu));
        menu.setFilter("c");
        assertEquals(List.of(1L, 2L, 3L, 0L), shown(menu));
        assertTrue(menu.isEnabled(1));
        // Item 3 shows under "c", but its capital B keeps it disabled until the filter also holds
        // "b".
        assertFalse(menu.isEnabled(2));
        menu.setFilter("cb");
        assertTrue(menu.isEnabled(2));
    }

    @Test
    public void onlyAShownCheckedItemDotsTheMenu() {
        MenuAdapter menu = new MenuAdapter(RuntimeEnvironment.getApplication(), new String[] {"1::Always", "2:c:Connected"});
        List<Boolean> heard = new ArrayList<>();
        menu.setListener(heard::add);
        // Item 2 needs "c", so checking it while hidden leaves the menu unchecked and tells the
        // listener nothing. The filter then reports true when the item appears and false when it
        // hides.
        menu.setItemChecked(2, true);
        assertFalse(menu.isAnyChecked());
        menu.setFilter("c");
        assertTrue(menu.isAnyChecked());
        menu.setFilter("");
        assertEquals(List.of(true, false), heard);
    }

    @Test
    public void anItemWithoutItsThreePartsIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> new MenuAdapter(RuntimeEnvironment.getApplication(), new String[] {"5:Sign in"}));
    }
}
