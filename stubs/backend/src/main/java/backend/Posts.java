/*
 * Part of the stand-in back end (see BackEnd): the news posts that the home screen and the posts
 * list show.
 */
package backend;

import org.json.JSONObject;

class Posts {
    static void register(BackEnd backEnd) {
        backEnd.on("GET", "v3/posts", call -> new JSONObject().put("posts", BackEnd.array(call.backEnd.store.all("posts"))));
        backEnd.on("GET", "v3/posts/{id}", call -> {
            JSONObject post = call.backEnd.store.find("posts", call.id("id"));
            return post == null ? BackEnd.error(404, "This post no longer exists.") : new JSONObject().put("post", post);
        });
    }
}
