/*
 * Exercises the backend calls the store makes to change data, posting and reading back through
 * ApiClient as a logged-in user. Each test first signs in, so ApiClient requests carry that user's
 * organisation, user id and session token. The review test posts a review, reads the list and the
 * course averages back, and then deletes the review. The wishlist test adds a course, checks both
 * the wishlist and the course's flag, and then removes it. Both tests undo their changes, so the
 * seeded course data is left as it was for later tests.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galridex.reader.BackendTest;
import com.galridex.reader.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The store's requests that change data: reviews and the wishlist, as the course page sends them. */
public class StoreBackendTest extends BackendTest {

    /**
     * Id of the seeded course that both tests post to. The review test also reads it back by its
     * web slug.
     */
    private static final String COURSE = "5e0100000000000000000001";

    /**
     * Runs before each test. The login response supplies the organisation id, user id and auth
     * token, and the tests need all three set on app before any ApiClient call.
     */
    @Before
    public void logIn() throws Exception {
        // Fails the test if the login response has no _id, userId or authToken.
        JSONObject result = new JSONObject(login(PASSWORD).getResponse());
        app.setOrgId(result.getString("_id"));
        app.setUserId(result.getString("userId"));
        app.setSessionId(result.getString("authToken"));
    }

    @Test
    public void aReviewNeedsARatingAndThenLeadsTheListAndTheAverage() throws Exception {
        Map<String, String> review = new HashMap<>();
        review.put("rating", "0");
        review.put("text", "");
        // A rating of 0 with empty text is refused with 400, and nothing is stored.
        assertEquals(400, ApiClient.doPostRequest("/courses/" + COURSE + "/review/add", review).getStatusCode());

        review.put("rating", "3");
        review.put("text", "Fine");
        // With a rating from 1 up, the same request succeeds and stores the user's review.
        assertEquals(200, ApiClient.doPostRequest("/courses/" + COURSE + "/review/add", review).getStatusCode());
        Map<String, String> page = new HashMap<>();
        page.put("limit", "3");
        page.put("skip", "0");
        JSONObject reviews = new JSONObject(ApiClient.doGetRequest("/courses/" + COURSE + "/description/reviews/get", page).getResponse());
        assertEquals("Fine", reviews.getJSONObject("userReview").getString("text"));
        // The user's own review comes back separately under userReview, and data holds two entries
        // even though the limit is 3.
        assertEquals(2, reviews.getJSONArray("data").length());
        JSONObject course = new JSONObject(ApiClient.doGetRequest("courses/description/algebra-foundations", new HashMap<String, String>())
                .getResponse()).getJSONArray("data").getJSONObject(0);
        // The average and the total now count the new review: a total of 3 at 4.0 gives a sum of
        // 12, so with the new rating of 3 the other ratings add up to 9.
        assertEquals(4.0, course.getJSONObject("rating").getDouble("avgRating"), 0.01);
        assertEquals(3, course.getJSONObject("rating").getInt("total"));

        // Deletes the review by the id the listing returned, so the seeded averages hold for the
        // next run.
        String id = reviews.getJSONObject("userReview").getString("_id");
        assertEquals(200, ApiClient.doPostRequest("/courses/" + COURSE + "/review/" + id + "/delete", new HashMap<String, String>()).getStatusCode());
    }

    @Test
    public void wishlistAddListRemove() throws Exception {
        // The add response is not checked; the listing and the course flag below show its effect.
        ApiClient.doPostRequest("wishlist/" + COURSE + "/add", new HashMap<String, String>());
        Map<String, String> page = new HashMap<>();
        page.put("limit", "12");
        page.put("skip", "0");
        // This GET passes a third argument of true, which the description and reviews reads above
        // do not.
        JSONArray list = new JSONObject(ApiClient.doGetRequest("wishlist/get", page, true).getResponse()).getJSONArray("data");
        // After the add, the course is first in the wishlist listing.
        assertEquals(COURSE, list.getJSONObject(0).getString("_id"));
        assertTrue(new JSONObject(ApiClient.doGetRequest("courses/description/algebra-foundations", new HashMap<String, String>())
                .getResponse()).getJSONArray("data").getJSONObject(0).getBoolean("wishlist"));

        ApiClient.doPostRequest("wishlist/" + COURSE + "/remove", new HashMap<String, String>());
        // Removing the course empties the listing again and clears the course page's wishlist
        // flag.
        assertEquals(0, new JSONObject(ApiClient.doGetRequest("wishlist/get", page, true).getResponse()).getJSONArray("data").length());
        assertFalse(new JSONObject(ApiClient.doGetRequest("courses/description/algebra-foundations", new HashMap<String, String>())
                .getResponse()).getJSONArray("data").getJSONObject(0).getBoolean("wishlist"));
    }
}
