/*
 * Serves the assessment routes from JSON arrays kept in the server's shared data, and reads and
 * changes those stored objects in place rather than copies. An attempt runs through three calls in
 * order. A sync creates or refreshes the user's open attempt, and a submit grades that open
 * attempt and marks it submitted. The report, leaderboard and goal handlers then read the
 * submitted attempts, with the latest last. Attempts are scoped by test, user and course, with ""
 * meaning no course, so a test taken inside and outside a course keeps two separate histories.
 */
package readerapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The replacement backend's endpoints for the assessments screens. Tests live under
 * "assessmentTests" (the app's test JSON plus "subject" and "resultDeclared"); answer syncs and
 * submitted attempts under "assessmentAttempts"; error reports under "assessmentErrorReports".
 * A submitted test is graded here from the answers last synced: a question is correct when the
 * chosen options equal the key, scoring +mark, wrong scores -penalty (defaults 3 and 1), empty is
 * skipped.
 */
final class Assessments {

    private Assessments() {
    }

    /**
     * The handlers read each * segment from r.vars by position, so isAttempted takes the course
     * from vars[0] and the test from vars[1].
     */
    static void register(ReaderApiServer server) {
        server.route("GET", "v1/users/assessments/subjects/*", true, r -> subject(server, r));
        server.route("GET", "assessments/goalName/report", true, r -> goalReport(server, r));
        server.route("GET", "assessments/*/info", true, r -> info(server, r));
        server.route("GET", "assessments/*/meta", true, r -> meta(server, r));
        server.route("GET", "v1/assessments/*/users", true, r -> report(server, r));
        server.route("GET", "assessments/*/org/reports", true, r -> leaderboard(server, r));
        server.route("GET", "courses/*/assessments/*/isAttempted", true, r -> isAttempted(server, r));
        server.route("GET", "v1/assessments/*", true, r -> test(server, r));
        server.route("POST", "assessments/*/questions/attempted/update", true, r -> sync(server, r));
        server.route("POST", "v1/assessments/*/submit", true, r -> submit(server, r));
        server.route("POST", "assessments/*/errorReport", true, r -> errorReport(server, r));
    }

    /* ---------------------------------------------------------------- data helpers */

    private static JSONArray list(ReaderApiServer server, String key) throws JSONException {
        // Creates the array on first use so callers can always append to it; the returned array is
        // the stored one, so puts on it change the shared data directly.
        if (!server.data().has(key)) {
            server.data().put(key, new JSONArray());
        }
        return server.data().getJSONArray(key);
    }

    /**
     * Linear scan that returns the first test whose _id matches; a stored test without _id makes
     * getString throw a JSONException.
     */
    private static JSONObject findTest(ReaderApiServer server, String id) throws JSONException {
        JSONArray tests = list(server, "assessmentTests");
        for (int i = 0; i < tests.length(); i++) {
            if (tests.getJSONObject(i).getString("_id").equals(id)) {
                return tests.getJSONObject(i);
            }
        }
        return null;
    }

    private static ReaderApiServer.Reply notFound() throws JSONException {
        return ReaderApiServer.json(404, ReaderApiServer.error("No such assessment", 404));
    }

    /**
     * A missing courseId becomes "". That matches attempts stored without a course, because
     * attempts() compares with optString, which also gives "" for an absent key.
     */
    private static String courseOf(ReaderApiServer.Request r) {
        String courseId = r.param("courseId");
        return courseId == null ? "" : courseId;
    }

    /** The user's attempts of a test in a course ("" outside courses), oldest first. */
    private static List<JSONObject> attempts(ReaderApiServer server, String testId, String userId, String courseId,
                                             boolean submitted) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = list(server, "assessmentAttempts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            // A null userId skips the user filter so ranking() can see every user's attempts; an
            // attempt with no submitted flag counts as unsubmitted because optBoolean defaults to
            // false.
            if (a.getString("assessmentId").equals(testId) && (userId == null || a.getString("userId").equals(userId))
                    && a.optString("courseId").equals(courseId) && a.optBoolean("submitted") == submitted) {
                // Storage order is kept and sync() appends new attempts, so the last element of
                // the result is the most recent attempt.
                found.add(a);
            }
        }
        return found;
    }

    private static JSONObject resource(JSONObject test) throws JSONException {
        return test.getJSONObject("galridex:resource");
    }

    /**
     * A field that holds one value instead of an array is wrapped, so callers loop the same way
     * over one entry or many.
     */
    private static JSONArray asArray(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
    }

    /** Every question, group sub-questions flattened, in server order. */
    private static List<JSONObject> questions(JSONObject test) throws JSONException {
        List<JSONObject> flat = new ArrayList<>();
        JSONArray items = asArray(resource(test).getJSONObject("galridex:questions").get("question"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A group item is replaced by its own question entries, so group sub-questions are
            // counted and graded one by one and the group itself never is.
            if (item.has("questiongroup")) {
                JSONArray sub = asArray(item.get("question"));
                for (int j = 0; j < sub.length(); j++) {
                    flat.add(sub.getJSONObject(j));
                }
            } else {
                flat.add(item);
            }
        }
        return flat;
    }

    private static JSONArray chapters(JSONObject test) throws JSONException {
        return asArray(resource(test).getJSONObject("galridex:chapters").get("galridex:chapter"));
    }

    /** "live" tests have a window: preLive before galridex:startTime, postLive after galridex:endTime. */
    private static String status(JSONObject test) throws JSONException {
        JSONObject res = resource(test);
        // Non-live tests get "", which callers treat as having no window; subject() shows it as
        // "active".
        if (!res.optString("galridex:type").equals("live")) {
            return "";
        }
        long now = System.currentTimeMillis();
        // Both bounds are inclusive. With startTime 1000 and endTime 2000, now 1000 and now 2000
        // both give "live", 999 gives "preLive" and 2001 gives "postLive".
        return now < res.getLong("galridex:startTime") ? "preLive" : now > res.getLong("galridex:endTime") ? "postLive" : "live";
    }

    /** The test as the app takes it: without the answer key. */
    private static JSONObject withoutAnswers(JSONObject test) throws JSONException {
        // Round-tripping through text makes a deep copy, so removing the key and subject here
        // leaves the stored test intact for later grading.
        JSONObject copy = new JSONObject(test.toString());
        resource(copy).remove("galridex:answers");
        copy.remove("subject");
        return copy;
    }

    private static boolean resultVisible(JSONObject test) throws JSONException {
        JSONObject res = resource(test);
        // Practice tests always show results; a live test shows them only once resultDeclared is
        // set or it is marked to generate results instantly.
        return !res.optString("galridex:type").equals("live") || test.optBoolean("resultDeclared")
                || res.optBoolean("galridex:generateResultsInstantly");
    }

    /* ---------------------------------------------------------------- grading */

    private static Set<String> strings(JSONArray array) throws JSONException {
        Set<String> set = new HashSet<>();
        // A null array, as for an unanswered question or one absent from the key, gives an empty
        // set; trimming plus the set make " A" equal "A" and ignore order and repeats.
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.getString(i).trim());
        }
        return set;
    }

    private static boolean sameNumber(Set<String> a, Set<String> b) {
        try {
            // Lets a single numeric answer match a key written differently, e.g. chosen "2.50" and
            // key "2.5" parse to equal doubles; more than one option on either side, or text that
            // is not a number, gives false.
            return a.size() == 1 && b.size() == 1
                    && Double.parseDouble(a.iterator().next()) == Double.parseDouble(b.iterator().next());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Grades the answers against the key; the result is stored on the attempt. */
    private static void grade(JSONObject test, JSONObject attempt) throws JSONException {
        JSONObject key = new JSONObject();
        // Builds a map from questionId to its correct option array; when correctOptions.option is
        // itself an object, its inner option field is used instead.
        JSONArray answerKey = asArray(resource(test).getJSONObject("galridex:answers").get("answer"));
        for (int i = 0; i < answerKey.length(); i++) {
            JSONObject a = answerKey.getJSONObject(i);
            Object correct = a.getJSONObject("correctOptions").get("option");
            key.put(a.getString("questionId"), correct instanceof JSONObject ? asArray(((JSONObject) correct).get("option")) : asArray(correct));
        }
        // Maps question id to the chosen option array last stored by sync(), which puts answers on
        // every attempt it creates.
        JSONObject answers = attempt.getJSONObject("answers");
        JSONArray right = new JSONArray(), wrong = new JSONArray();
        JSONObject goals = new JSONObject();
        double marks = 0, total = 0;
        int skipped = 0;
        List<JSONObject> questions = questions(test);
        for (JSONObject q : questions) {
            String id = q.getString("id");
            // Missing mark and penalty default to 3 and 1; a wrong answer subtracts, so totals can
            // go below zero.
            double mark = q.optDouble("mark", 3), penalty = q.optDouble("penalty", 1);
            Set<String> chosen = strings(answers.optJSONArray(id)), correct = strings(key.optJSONArray(id));
            // Questions without an objective are all counted under the goal named "".
            String goalName = q.optString("galridex:objective");
            // Each goal entry is created the first time its name is seen, with this attempt's _id
            // as questionLevelId to link it back.
            if (!goals.has(goalName)) {
                goals.put(goalName, new JSONObject().put("goalName", goalName).put("correctQuestions", 0)
                        .put("incorrectQuestions", 0).put("skipped", 0).put("totalMarks", 0).put("totalQuestions", 0)
                        .put("marksObtained", 0).put("questionLevelId", attempt.getString("_id")));
            }
            JSONObject goal = goals.getJSONObject(goalName);
            goal.put("totalQuestions", goal.getInt("totalQuestions") + 1).put("totalMarks", goal.getDouble("totalMarks") + mark);
            total += mark;
            double got;
            // With defaults over four questions, two right, one wrong and one skipped give marks 3
            // + 3 - 1 + 0 = 5 out of a total of 12, with skippedQuestions 1.
            if (chosen.isEmpty()) {
                skipped++;
                goal.put("skipped", goal.getInt("skipped") + 1);
                got = 0;
            } else if (chosen.equals(correct) || sameNumber(chosen, correct)) {
                right.put(id);
                goal.put("correctQuestions", goal.getInt("correctQuestions") + 1);
                got = mark;
            } else {
                wrong.put(id);
                goal.put("incorrectQuestions", goal.getInt("incorrectQuestions") + 1);
                got = -penalty;
            }
            marks += got;
            goal.put("marksObtained", goal.getDouble("marksObtained") + got);
        }
        JSONArray goalList = new JSONArray();
        for (Iterator<String> it = goals.keys(); it.hasNext(); ) {
            goalList.put(goals.get(it.next()));
        }
        // report() and goalReport() later read these fields back from the stored attempt with
        // getters that throw when a field is absent.
        attempt.put("correctQuestionIds", right).put("incorrectQuestionIds", wrong).put("goals", goalList)
                .put("marksObtained", marks).put("assessmentTotalMarks", total).put("correctQuestions", right.length())
                .put("incorrectQuestions", wrong.length()).put("skippedQuestions", skipped)
                .put("totalQuestions", questions.size());
    }

    /* ---------------------------------------------------------------- handlers */

    /** GET v1/users/assessments/subjects/<subject> → the subject's tests, as the chapters screen lists them. */
    private static ReaderApiServer.Reply subject(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray tests = list(server, "assessmentTests");
        for (int i = 0; i < tests.length(); i++) {
            JSONObject test = tests.getJSONObject(i);
            // The subject comes from the path segment and is matched without regard to case.
            if (!test.optString("subject").equalsIgnoreCase(r.vars.get(0))) {
                continue;
            }
            JSONObject res = resource(test);
            JSONArray chapterNames = new JSONArray();
            JSONArray chapters = chapters(test);
            for (int c = 0; c < chapters.length(); c++) {
                chapterNames.put(new JSONObject().put("galridex:chapter-name", chapters.getJSONObject(c).getString("galridex:chapter-name"))
                        .put("galridex:objectives", chapters.getJSONObject(c).getJSONObject("galridex:objectives")));
            }
            String status = status(test);
            // attempted only looks at submitted attempts outside any course, and totalQuestions
            // counts group sub-questions one by one through questions().
            out.put(new JSONObject().put("_id", test.getString("_id")).put("title", res.getString("galridex:title"))
                    .put("attempted", !attempts(server, test.getString("_id"), r.user.getString("_id"), "", true).isEmpty())
                    .put("totalQuestions", questions(test).size()).put("totalTime", res.optDouble("galridex:totaltime", 0))
                    .put("showResult", res.optBoolean("galridex:showResult", true)).put("status", status.isEmpty() ? "active" : status)
                    .put("preInstruction", res.optString("galridex:instruction")).put("postInstruction", res.optString("galridex:postSubmitMessage"))
                    .put("type", res.optString("galridex:type", "practice")).put("startTime", res.optString("galridex:startTime"))
                    .put("chapter-names", chapterNames));
        }
        return ReaderApiServer.json(200, out);
    }

    /** GET assessments/goalName/report {subjectName, chapterName, goalName} → the user's marks on that goal's questions (latest attempts). */
    private static ReaderApiServer.Reply goalReport(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        double marks = 0, total = 0;
        int count = 0;
        JSONArray tests = list(server, "assessmentTests");
        for (int i = 0; i < tests.length(); i++) {
            JSONObject test = tests.getJSONObject(i);
            // String.equalsIgnoreCase(null) is false, so a request without subjectName matches no
            // test and returns empty data; tests whose results are not yet visible add nothing.
            if (!test.optString("subject").equalsIgnoreCase(r.param("subjectName")) || !resultVisible(test)) {
                continue;
            }
            boolean inChapter = false;
            JSONArray chapters = chapters(test);
            for (int c = 0; c < chapters.length(); c++) {
                inChapter |= chapters.getJSONObject(c).getString("galridex:chapter-name").equals(r.param("chapterName"));
            }
            List<JSONObject> done = attempts(server, test.getString("_id"), r.user.getString("_id"), "", true);
            if (!inChapter || done.isEmpty()) {
                continue;
            }
            // Only the latest submitted attempt per test counts. If a goal scored 4 of 6 in one
            // test and 3 of 9 in another, the reply holds marks 7 and total 15, with the two
            // question counts summed.
            JSONArray goals = done.get(done.size() - 1).getJSONArray("goals");
            for (int g = 0; g < goals.length(); g++) {
                JSONObject goal = goals.getJSONObject(g);
                if (goal.getString("goalName").equals(r.param("goalName"))) {
                    marks += goal.getDouble("marksObtained");
                    total += goal.getDouble("totalMarks");
                    count += goal.getInt("totalQuestions");
                }
            }
        }
        JSONArray data = new JSONArray();
        // With no matching questions the data array stays empty rather than holding zeros.
        if (count > 0) {
            data.put(new JSONObject().put("marksObtained", marks).put("totalMarks", total).put("totalQuestions", count));
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", data));
    }

    /** GET assessments/<id>/info → whether the test's result may be shown. */
    private static ReaderApiServer.Reply info(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject test = findTest(server, r.vars.get(0));
        if (test == null) {
            return notFound();
        }
        // showResult defaults to true, so only an explicit false or a hidden live result turns it
        // off.
        boolean show = resource(test).optBoolean("galridex:showResult", true) && resultVisible(test);
        return ReaderApiServer.json(200, new JSONObject().put("galridex:resource", new JSONObject().put("galridex:showResult", show)));
    }

    /** GET assessments/<id>/meta → {data:[{galridex:resource{galridex:title, galridex:allowedAttempts}}]}. */
    private static ReaderApiServer.Reply meta(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject test = findTest(server, r.vars.get(0));
        if (test == null) {
            return notFound();
        }
        JSONObject res = resource(test);
        // optString turns a numeric allowedAttempts into its text and gives "" when it is absent.
        JSONObject meta = new JSONObject().put("galridex:title", res.getString("galridex:title"))
                .put("galridex:allowedAttempts", res.optString("galridex:allowedAttempts", ""));
        return ReaderApiServer.json(200, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("galridex:resource", meta))));
    }

    /** GET courses/<c>/assessments/<id>/isAttempted → {attempts: the user's submitted attempts in that course}. */
    private static ReaderApiServer.Reply isAttempted(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        // The test id is not looked up, so an unknown test answers 0 rather than 404.
        int count = attempts(server, r.vars.get(1), r.user.getString("_id"), r.vars.get(0), true).size();
        return ReaderApiServer.json(200, new JSONObject().put("attempts", count));
    }

    /** GET v1/assessments/<id> [courseId] → the test without its key, its live status, and the user's state. */
    private static ReaderApiServer.Reply test(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject test = findTest(server, r.vars.get(0));
        if (test == null) {
            return notFound();
        }
        String userId = r.user.getString("_id");
        String courseId = courseOf(r);
        JSONObject out = withoutAnswers(test);
        String status = status(test);
        // status is added only for live tests; practice tests carry no status field in this reply.
        if (!status.isEmpty()) {
            out.put("status", status);
        }
        out.put("attempted", !attempts(server, test.getString("_id"), userId, courseId, true).isEmpty());
        out.put("resultDeclared", test.optBoolean("resultDeclared"));
        List<JSONObject> open = attempts(server, test.getString("_id"), userId, courseId, false);
        // Progress is resumed only outside courses, from the latest open attempt; its totalTime is
        // present because sync() stores it together with the answers.
        if (courseId.isEmpty() && !open.isEmpty()) {
            JSONObject last = open.get(open.size() - 1);
            out.put("incompleteAttempt", new JSONObject().put("totalTime", last.getLong("totalTime"))
                    .put("selectedOptions", last.getJSONObject("answers")));
        }
        return ReaderApiServer.json(200, out);
    }

    /** POST assessments/<id>/questions/attempted/update {totalTime, [courseId], answers} → keeps the open attempt's answers. */
    private static ReaderApiServer.Reply sync(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject test = findTest(server, r.vars.get(0));
        if (test == null) {
            return notFound();
        }
        // Non-live tests ("") and live tests inside their window accept answers; "preLive" and
        // "postLive" are refused.
        if (!"live".equals(status(test)) && !status(test).isEmpty()) {
            return ReaderApiServer.json(403, ReaderApiServer.error("The test is not open", 403));
        }
        String answersText = r.param("answers");
        JSONObject answers;
        try {
            // A missing answers parameter becomes an empty object, and because the whole object
            // replaces the previous one below, it clears earlier answers instead of merging with
            // them.
            answers = new JSONObject(answersText == null ? "{}" : answersText);
        } catch (JSONException e) {
            return ReaderApiServer.json(400, ReaderApiServer.error("answers must be a JSON object", 400));
        }
        String userId = r.user.getString("_id");
        List<JSONObject> open = attempts(server, test.getString("_id"), userId, courseOf(r), false);
        JSONObject attempt;
        if (open.isEmpty()) {
            // The new id is "5e02" followed by the stored attempt count plus one as 20 hex digits;
            // with 9 stored attempts the suffix ends in "a", giving a 24-character id.
            attempt = new JSONObject().put("_id", "5e02" + String.format("%020x", list(server, "assessmentAttempts").length() + 1))
                    .put("assessmentId", test.getString("_id")).put("userId", userId).put("courseId", courseOf(r)).put("submitted", false);
            list(server, "assessmentAttempts").put(attempt);
        } else {
            // Later syncs before a submit reuse the newest open attempt instead of creating
            // another.
            attempt = open.get(open.size() - 1);
        }
        long totalTime;
        try {
            // Long.parseLong also throws NumberFormatException for null, so a missing or
            // non-numeric totalTime is stored as 0.
            totalTime = Long.parseLong(r.param("totalTime"));
        } catch (NumberFormatException e) {
            totalTime = 0;
        }
        // Both fields are overwritten, not accumulated, so totalTime is whatever the app sent
        // last.
        attempt.put("answers", answers).put("totalTime", totalTime);
        return ReaderApiServer.json(200, new JSONObject().put("message", "Answers saved"));
    }

    /** POST v1/assessments/<id>/submit [courseId, apiVersion] → grades the open attempt from its synced answers. */
    private static ReaderApiServer.Reply submit(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject test = findTest(server, r.vars.get(0));
        if (test == null) {
            return notFound();
        }
        List<JSONObject> open = attempts(server, test.getString("_id"), r.user.getString("_id"), courseOf(r), false);
        // A submit needs at least one earlier sync, since only a synced open attempt can be
        // graded.
        if (open.isEmpty()) {
            return ReaderApiServer.json(400, ReaderApiServer.error("No answers were saved for this test", 400));
        }
        JSONObject attempt = open.get(open.size() - 1);
        // Grading runs before the submitted flag is set, so if it throws the attempt stays open
        // instead of becoming a submitted attempt without the fields report() reads. Once this
        // attempt is submitted, the next sync starts a fresh one.
        grade(test, attempt);
        attempt.put("submitted", true).put("createdDate", System.currentTimeMillis());
        return ReaderApiServer.json(200, new JSONObject().put("marksObtained", attempt.getDouble("marksObtained"))
                .put("assessmentTotalMarks", attempt.getDouble("assessmentTotalMarks")));
    }

    /** The latest submitted attempt of every user of a test in a course, best marks first. */
    private static List<JSONObject> ranking(ReaderApiServer server, String testId, String courseId) throws JSONException {
        List<JSONObject> latest = new ArrayList<>();
        for (JSONObject a : attempts(server, testId, null, courseId, true)) {
            // Removing the user's earlier entry before adding keeps one row per user: their latest
            // attempt in storage order, not their best.
            latest.removeIf(o -> o.optString("userId").equals(a.optString("userId")));
            latest.add(a);
        }
        // Sorts by marks, highest first; List.sort is stable, so equal marks keep their relative
        // order from the loop above.
        latest.sort((a, b) -> Double.compare(b.optDouble("marksObtained"), a.optDouble("marksObtained")));
        return latest;
    }

    /** Rank = 1 + the number of users with more marks. */
    private static int rankOf(List<JSONObject> ranking, double marks) {
        // Ties share a rank: with marks 10, 8, 8, 5 both 8s get rank 2 and the 5 gets rank 4.
        int better = 0;
        for (JSONObject a : ranking) {
            better += a.optDouble("marksObtained") > marks ? 1 : 0;
        }
        return better + 1;
    }

    /** GET v1/assessments/<id>/users [assessmentId, courseId] → the test with its key and the user's report. */
    private static ReaderApiServer.Reply report(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject test = findTest(server, r.vars.get(0));
        if (test == null) {
            return notFound();
        }
        boolean visible = resultVisible(test);
        // The answer key is included only when results are visible; subject is dropped in both
        // cases.
        JSONObject assessment = visible ? new JSONObject(test.toString()) : withoutAnswers(test);
        assessment.remove("subject");
        assessment.put("resultDeclared", test.optBoolean("resultDeclared"));
        JSONObject body = new JSONObject().put("assessment", assessment);
        List<JSONObject> done = attempts(server, test.getString("_id"), r.user.getString("_id"), courseOf(r), true);
        JSONArray questionLevel = new JSONArray(), goalLevel = new JSONArray(), assessmentLevel = new JSONArray();
        JSONObject report = new JSONObject();
        // Without a visible result or a submitted attempt, the three report arrays stay empty and
        // the rank fields are left out.
        if (visible && !done.isEmpty()) {
            JSONObject last = done.get(done.size() - 1);
            questionLevel.put(new JSONObject().put("_id", last.getString("_id")).put("correctQuestionIds", last.getJSONArray("correctQuestionIds"))
                    .put("incorrectQuestionIds", last.getJSONArray("incorrectQuestionIds")).put("userSelectedOptions", last.getJSONObject("answers")));
            // Goal and assessment rows cover every submitted attempt, newest first, while the
            // question-level row describes only the latest.
            for (int i = done.size() - 1; i >= 0; i--) {
                JSONObject a = done.get(i);
                JSONArray goals = a.getJSONArray("goals");
                for (int g = 0; g < goals.length(); g++) {
                    goalLevel.put(goals.get(g));
                }
                assessmentLevel.put(new JSONObject().put("marksObtained", a.getDouble("marksObtained"))
                        .put("assessmentTotalMarks", a.getDouble("assessmentTotalMarks")).put("correctQuestions", a.getInt("correctQuestions"))
                        .put("incorrectQuestions", a.getInt("incorrectQuestions")).put("skippedQuestions", a.getInt("skippedQuestions"))
                        .put("totalTime", a.getLong("totalTime")).put("totalQuestions", a.getInt("totalQuestions"))
                        .put("createdDate", new JSONObject().put("time", a.getLong("createdDate"))));
            }
            List<JSONObject> ranking = ranking(server, test.getString("_id"), courseOf(r));
            int rank = rankOf(ranking, last.getDouble("marksObtained"));
            // The ranking holds this user's latest attempt, so its size N is at least 1.
            // Percentile is (N - rank + 1) / N as a percent, rounded to two decimals: N 3 and rank
            // 2 give 66.67, N 4 and rank 2 give 75.0.
            report.put("rank", rank).put("totalStudents", ranking.size())
                    .put("percentile", Math.round(10000.0 * (ranking.size() - rank + 1) / ranking.size()) / 100.0);
        }
        report.put("userQuestionLevelReport", questionLevel).put("userGoalLevelReport", goalLevel)
                .put("userAssessmentLevelReport", assessmentLevel);
        // The same report object goes under liveReport or practiceReport, depending on the test
        // type.
        body.put(resource(test).optString("galridex:type").equals("live") ? "liveReport" : "practiceReport", report);
        return ReaderApiServer.json(200, body);
    }

    /** GET assessments/<id>/org/reports {courseId, limit, skip} → a page of the ranking. */
    private static ReaderApiServer.Reply leaderboard(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        if (findTest(server, r.vars.get(0)) == null) {
            return notFound();
        }
        List<JSONObject> ranking = ranking(server, r.vars.get(0), courseOf(r));
        // skip and limit page through the ranking: skip 10 with limit 5 returns positions 10 to
        // 14, or fewer near the end; without limit, every remaining row is returned.
        int skip = r.param("skip") == null ? 0 : Integer.parseInt(r.param("skip"));
        int limit = r.param("limit") == null ? ranking.size() : Integer.parseInt(r.param("limit"));
        JSONArray data = new JSONArray();
        for (int i = skip; i < ranking.size() && i < skip + limit; i++) {
            JSONObject a = ranking.get(i);
            JSONObject user = server.findUser("_id", a.getString("userId"));
            // A user record that cannot be found gives an empty fname instead of failing, and
            // since rank comes from rankOf, tied rows in a page show the same rank.
            data.put(new JSONObject().put("userId", a.getString("userId")).put("fname", user == null ? "" : user.optString("fname"))
                    .put("marksObtained", a.getDouble("marksObtained")).put("rank", rankOf(ranking, a.getDouble("marksObtained"))));
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", data));
    }

    /** POST assessments/<id>/errorReport {title, qid | qno, description} → records the report. */
    private static ReaderApiServer.Reply errorReport(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        if (findTest(server, r.vars.get(0)) == null) {
            return notFound();
        }
        String description = r.param("description");
        // Blank descriptions are refused. title, qid and qno are optional; when absent they are
        // null, and org.json's put then leaves those keys out.
        if (description == null || description.trim().isEmpty()) {
            return ReaderApiServer.json(400, ReaderApiServer.error("A description is required", 400));
        }
        list(server, "assessmentErrorReports").put(new JSONObject().put("assessmentId", r.vars.get(0))
                .put("userId", r.user.getString("_id")).put("title", r.param("title")).put("qid", r.param("qid"))
                .put("qno", r.param("qno")).put("description", description).put("createdDate", System.currentTimeMillis()));
        return ReaderApiServer.json(200, new JSONObject().put("message", "Error reported"));
    }
}
