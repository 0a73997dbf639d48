/* mathjax: inlined into a <script> element by the app. */
