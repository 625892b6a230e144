/*
 * Runs ResponseParser over server-style replies. Each call returns a two-item list: a success
 * flag, then either the payload or a message. The last argument is the message returned when
 * nothing usable comes back.
 */
package app.ads;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    private final ResponseParser parser = new ResponseParser(RuntimeEnvironment.getApplication());

    @Test
    public void successReplyGivesThePayload() throws Exception {
        ArrayList<JSONObject> entries = new ArrayList<>();
        entries.add(new JSONObject().put("id", 7));
        JsonResponse saved = new JsonResponse();
        saved.setResult(1, entries);
        // A reply built with JsonResponse goes through its own JSON text. With type 1 the second
        // item is the response array, here holding id 7.
        ArrayList<Object> list = parser.parse(saved.toJsonString(), 1, "Sin episodios recientes.");
        assertEquals(true, list.get(0));
        assertEquals(7, ((JSONArray) list.get(1)).getJSONObject(0).getInt("id"));

        String reply = "{\"success\":1,\"response\":{\"msg\":\"Guardado\",\"rating_avg\":4.5}}";
        // With type 0 an object response comes back as the second item, and its text parses back
        // to the same object.
        ArrayList<Object> object = parser.parse(reply, 0, "De momento no hay capítulos.");
        assertEquals(true, object.get(0));
        assertEquals("Guardado", new JSONObject(object.get(1).toString()).getString("msg"));
    }

    @Test
    public void failureReplyGivesTheMessage() {
        ArrayList<Object> refused = parser.parse("{\"success\":0,\"response\":\"Usuario no encontrado\"}", 0, "Sin contenido");
        assertEquals(false, refused.get(0));
        assertEquals("Usuario no encontrado", refused.get(1));

        JsonResponse empty = new JsonResponse();
        empty.setResult(1, new ArrayList<>());
        // Success 1 with an empty list still counts as a failure under type 1, and the caller's
        // message is returned in place of the entries.
        ArrayList<Object> noEntries = parser.parse(empty.toJsonString(), 1, "Ya no hay más directorios por cargar.");
        assertEquals(false, noEntries.get(0));
        assertEquals("Ya no hay más directorios por cargar.", noEntries.get(1));

        // The bare text null, which has no success key, also falls back to the given message.
        ArrayList<Object> noReply = parser.parse("null", 0, "Sin contenido");
        assertEquals(false, noReply.get(0));
        assertEquals("Sin contenido", noReply.get(1));
    }
}
