/*
 * Round-trips a WebSocket JSON text frame with Chinese content through XorBase64Codec. The encoded
 * form decodes as Base64, yet reading those bytes as GBK does not give the frame, so encode does
 * more than Base64; decode restores the frame exactly.
 */
package com.melbevex.ipioffice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XorBase64CodecTest {

    @Test
    public void webSocketTextFrameRoundTrip() throws Exception {
        String frame = "{\"cmd\":264,\"content\":\"你好，明天开会\",\"seq\":7}";
        String wire = XorBase64Codec.encode(frame);

        assertNotEquals(new String(Base64.decode(wire, Base64.DEFAULT), "GBK"), frame);
        assertEquals(frame, XorBase64Codec.decode(wire));
    }
}
