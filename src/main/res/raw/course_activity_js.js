/* course_activity_js: inlined into a <script> element by the app. */
