/*
 * Round-trips a MediaId through MediaIdManager's text form and checks that every field set on it
 * comes back unchanged.
 */
package com.selrovel.protocol.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import image.MediaType;

import org.junit.Test;

public class MediaIdManagerTest {

    @Test
    public void mediaIdStringGivesBackItsFields() throws Exception {
        MediaId id = new MediaId(MediaType.IMAGE_PNG);
        // 3000000000 is above Integer.MAX_VALUE (2147483647) and 40000 above Short.MAX_VALUE
        // (32767), so either value would come back changed if kept in a narrower type.
        id.setSequence(3000000000L);
        id.setWidth(40000);
        id.setHeight(300);

        String text = MediaIdManager.transferToMediaIdFrom(id);
        assertTrue(MediaIdManager.isMediaIdUri(text));

        MediaId back = MediaIdManager.transferToMediaIdObj(text);
        assertEquals(MediaType.IMAGE_PNG, back.getType());
        assertEquals(3000000000L, back.getSequence());
        assertEquals(40000, back.getWidth());
        assertEquals(300, back.getHeight());
    }
}
