/* jquery_min: inlined into a <script> element by the app. The build puts jQuery 3.5.1
   (org.webjars:jquery, jquery.min.js) in its place; see build-tools/android-resources.sh. */
