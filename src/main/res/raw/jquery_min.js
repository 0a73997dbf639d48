/* jquery_min: inlined into a <script> element by the app. */
