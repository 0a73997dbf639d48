/* course_activity_js: inlined into a <script> element by the app; the page's calls into the app go through window.JsInterface. */
document.addEventListener('click', function (e) {
    var button = e.target.closest ? e.target.closest('#submitBtn') : null;
    if (!button) return;
    e.preventDefault();
    var data = {};
    document.querySelectorAll('#articleHtml [name]').forEach(function (f) {
        if ((f.type !== 'checkbox' && f.type !== 'radio') || f.checked) data[f.name] = f.value;
    });
    JsInterface.submitFormData(JSON.stringify(data), button.getAttribute('data-id'));
});
function loadActivityData(json) {
    var data = {};
    try { data = JSON.parse(json) || {}; } catch (err) { return; }
    document.querySelectorAll('#articleHtml [name]').forEach(function (f) {
        if (!(f.name in data)) return;
        if (f.type === 'checkbox' || f.type === 'radio') f.checked = f.value === data[f.name];
        else f.value = data[f.name];
    });
}
function updateFontSize(size) { document.body.style.fontSize = size + 'px'; }
function changeTheme(name) {
    var themes = {white: ['#ffffff', '#222222'], night: ['#121212', '#e0e0e0'], sepia: ['#f4ecd8', '#5b4636']};
    var t = themes[name] || themes.white;
    document.body.style.backgroundColor = t[0];
    document.body.style.color = t[1];
}
function changeLineHeight(height) { document.body.style.lineHeight = {'line-height-small': '1.3', 'line-height-medium': '1.6', 'line-height-large': '2'}[height] || ''; }
function changeTextAlignment(alignment) { document.body.style.textAlign = {'justify-left': 'left', 'justify-center': 'center', 'justify': 'justify'}[alignment] || ''; }
