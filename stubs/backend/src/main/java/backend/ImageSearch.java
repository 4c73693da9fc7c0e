/*
 * Part of the stand-in back end (see BackEnd), standing for the outside web image search that the
 * lists' picture picker and a new list item's picture ask (ajax.googleapis.com, which can't be
 * reached here; the app's setting prefs:image_search_base_url points them at web/ below). It
 * answers from a folder of its own, stubs/backend/web/, plain pictures each named by a word: the
 * pictures whose name matches the most words of q come first, then the others, as a web search
 * always answers something; a few results from each start on, and past the last picture an answer
 * without results.
 */
package backend;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class ImageSearch {
    /** Results in one answer: the app asks again 4 further on until it holds a page. */
    private static final int RESULTS_PER_ANSWER = 4;

    static void register(BackEnd backEnd) {
        backEnd.on("GET", "web/ajax/services/search/images", call -> {
            List<String> names = ranked(new File(call.backEnd.store.folder, "web"), call.param("q"));
            int start = call.param("start") == null ? 0 : Integer.parseInt(call.param("start"));
            if (start >= names.size()) {
                return BackEnd.Reply.json(200, new JSONObject().put("responseData", JSONObject.NULL)
                        .put("responseDetails", "out of range start").put("responseStatus", 400));
            }
            JSONArray results = new JSONArray();
            for (String name : names.subList(start, Math.min(start + RESULTS_PER_ANSWER, names.size()))) {
                String url = call.backEnd.baseUrl() + "web/" + name + ".png";
                results.put(new JSONObject().put("title", name).put("tbUrl", url).put("url", url));
            }
            return BackEnd.Reply.json(200, new JSONObject().put("responseStatus", 200)
                    .put("responseData", new JSONObject().put("results", results)));
        });
        backEnd.on("GET", "web/{name}", call -> BackEnd.picture(new File(call.backEnd.store.folder, "web/" + call.vars.get("name"))));
    }

    /** The pictures' names, those that match the most words of the query first, then by name. */
    private static List<String> ranked(File folder, String query) {
        List<String> words = Arrays.asList(String.valueOf(query).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        List<String> names = new ArrayList<String>();
        for (String file : folder.list()) {
            if (file.endsWith(".png")) {
                names.add(file.substring(0, file.length() - ".png".length()));
            }
        }
        names.sort(Comparator.comparingInt((String name) -> -matches(name, words)).thenComparing(name -> name));
        return names;
    }

    /** How many of the words the name holds; "apples" matches "apple", as one begins with the other. */
    private static int matches(String name, List<String> words) {
        int count = 0;
        for (String word : words) {
            if (!word.isEmpty() && (word.startsWith(name) || name.startsWith(word))) {
                count++;
            }
        }
        return count;
    }
}
