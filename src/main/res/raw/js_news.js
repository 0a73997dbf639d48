/* js_news: inlined into a <script> element by the app. */
