/* assessment: inlined into a <script> element by the app. Sends the user's choice on a question
   page to TestJsInterface.updateUserSelectedOptions(number, questionId, type, JSON array) and opens
   tapped images through TestJsInterface.openImageZoomer(src). Plain DOM, no library. */
document.addEventListener('DOMContentLoaded', function () {
    var question = document.getElementById('question_text');
    var box = document.getElementById('option_text');
    var rows = box ? box.querySelectorAll('div.option') : [];
    var ok = box ? box.querySelector('input.match-ok-button') : null;
    Array.prototype.forEach.call(document.querySelectorAll('img'), function (img) {
        img.addEventListener('click', function () {
            TestJsInterface.openImageZoomer(img.getAttribute('src'));
        });
    });
    if (!question || !box) {
        return;
    }
    var type = question.getAttribute('data-type');

    function send(selection) {
        TestJsInterface.updateUserSelectedOptions(String(question.getAttribute('data-number')),
            question.getAttribute('data-id'), type, JSON.stringify(selection));
    }

    function mark(row, on) {
        row.classList.toggle('checked', on);
        var count = row.querySelector('.option-count');
        if (count) {
            count.classList.toggle('bg-green', on);
            count.classList.remove('bg-red');
        }
    }

    if (document.getElementById('solution_text')) {
        type = 'solution';
    }
    if (type === 'objective' || type === 'multichoice') {
        Array.prototype.forEach.call(rows, function (row) {
            row.addEventListener('click', function () {
                var on = !row.classList.contains('checked');
                if (type === 'objective') {
                    Array.prototype.forEach.call(rows, function (other) { mark(other, false); });
                }
                mark(row, on);
                var selection = [];
                Array.prototype.forEach.call(rows, function (r) {
                    if (r.classList.contains('checked')) {
                        selection.push(r.getAttribute('data-id'));
                    }
                });
                send(selection);
            });
        });
    } else if (type === 'match' && ok) {
        Array.prototype.forEach.call(box.querySelectorAll('select'), function (select) {
            select.addEventListener('change', function () { ok.disabled = false; });
        });
        ok.addEventListener('click', function () {
            var selection = [];
            var chosen = false;
            Array.prototype.forEach.call(rows, function (row) {
                var value = row.getAttribute('data-id');
                Array.prototype.forEach.call(row.querySelectorAll('option'), function (option) {
                    if (option.selected) {
                        value += option.value;
                        chosen = true;
                    }
                });
                selection.push(value);
            });
            send(chosen ? selection : []);
            ok.disabled = true;
        });
    } else if (type === 'numerical' && ok) {
        var input = box.querySelector('input[type=text]');
        input.addEventListener('input', function () { ok.disabled = false; });
        ok.addEventListener('click', function () {
            var value = input.value.trim();
            send(value ? [value] : []);
            ok.disabled = true;
        });
    }

});
