/*
 * Builds a single big-expression emoji group once, at class load, from the parallel icon and
 * position arrays, with a fixed cover drawable.
 */
package com.renlelia.gzb.model.chat.emojicon;

import com.syvitec.uisdk.R;

import java.util.Arrays;

/**
 * 大表情分类
 *
 */
public class BigExpressionCatalog {
    private static int[] icons = {
    };

    /**
     * Read by the same index as icons, so it must be at least as long.
     */
    private static int[] positions = {
    };
    /**
     * Static fields initialise in textual order, so this must stay below icons and positions,
     * which buildGroup reads.
     */
    private static final EmojiGroup group = buildGroup();
    private static EmojiGroup buildGroup() {
        EmojiGroup group = new EmojiGroup();
        GzbEmojicon[] array = new GzbEmojicon[icons.length];
        for (int i = 0; i < icons.length; i++) {
            array[i] = new GzbEmojicon(icons[i], null , GzbEmojicon.Type.BIG_EXPRESSION);
            array[i].setPosition(positions[i]);
            // The index plus 1001 as text: the first entry gets "1001", the second "1002".
            array[i].setIdentityCode("" + (i + 1000 + 1));
        }
        group.setEmojis(Arrays.asList(array));
        group.setIcon(R.drawable.gzb_selector_cover_big_expression);
        group.setType(GzbEmojicon.Type.BIG_EXPRESSION);
        return group;
    }

    public static EmojiGroup getGroup() {
        return group;
    }
}
