(function () {
  'use strict';
  // Set by LearnHost before the page runs: {host, account, theme, lang}.
  var cfg = window.MomentumLearn || { theme: 'light', lang: 'en' };
  // The CSV files bundled under templates/; LearnHost copies the named one out and opens it.
  var TEMPLATES = [
    { name: 'course-outline.csv', en: ['Course outline', 'Weeks, topics, readings and activities.'],
      te: ['కోర్సు రూపురేఖ', 'వారాలు, అంశాలు, పఠనాలు, కార్యకలాపాలు.'], hi: ['कोर्स की रूपरेखा', 'सप्ताह, विषय, पाठ और गतिविधियाँ।'] },
    { name: 'question-bank.csv', en: ['Question bank', 'Questions, options, answers and marks.'],
      te: ['ప్రశ్నల బ్యాంక్', 'ప్రశ్నలు, ఎంపికలు, సమాధానాలు, మార్కులు.'], hi: ['प्रश्न बैंक', 'प्रश्न, विकल्प, उत्तर और अंक।'] },
    { name: 'gradebook.csv', en: ['Gradebook', 'Roll numbers with marks for each assessment.'],
      te: ['గ్రేడ్‌బుక్', 'ప్రతి మూల్యాంకనానికి మార్కులతో రోల్ నంబర్లు.'], hi: ['ग्रेडबुक', 'हर मूल्यांकन के अंकों के साथ रोल नंबर।'] }
  ];
  var T = {
    en: { heading: 'Learn', sub: 'Courses, materials and class sheets for this Space.', templates: 'Templates',
          templatesSub: 'Spreadsheets to fill in and bring back.', hub: 'Open the hub', hubSub: 'Continue in the full Learn hub.',
          close: 'Close Learn', closeSub: 'Back to this Space.', waiting: 'Getting the hub ready…', ready: 'The hub is ready.',
          failed: "The hub couldn't open just now. Try again.", opening: 'Opening {0}…', offline: 'This page needs the Spaces app.' },
    te: { heading: 'లెర్న్', sub: 'ఈ Space కోసం కోర్సులు, మెటీరియల్స్, క్లాస్ షీట్లు.', templates: 'టెంప్లేట్లు',
          templatesSub: 'నింపి తిరిగి తీసుకురావలసిన స్ప్రెడ్‌షీట్లు.', hub: 'హబ్‌ను తెరవండి', hubSub: 'పూర్తి Learn హబ్‌లో కొనసాగించండి.',
          close: 'Learn మూసివేయండి', closeSub: 'ఈ Spaceకి తిరిగి.', waiting: 'హబ్ కోసం సిద్ధం చేస్తోంది…', ready: 'హబ్ సిద్ధంగా ఉంది.',
          failed: 'హబ్ ఇప్పుడు తెరవలేకపోయింది. మళ్లీ ప్రయత్నించండి.', opening: '{0} తెరుస్తోంది…', offline: 'ఈ పేజీకి Spaces యాప్ అవసరం.' },
    hi: { heading: 'लर्न', sub: 'इस Space के कोर्स, सामग्री और क्लास शीट।', templates: 'टेम्पलेट',
          templatesSub: 'भरकर वापस लाने के लिए स्प्रेडशीट।', hub: 'हब खोलें', hubSub: 'पूरे Learn हब में जारी रखें।',
          close: 'Learn बंद करें', closeSub: 'इस Space पर वापस।', waiting: 'हब तैयार हो रहा है…', ready: 'हब तैयार है।',
          failed: 'हब अभी नहीं खुल सका। फिर से कोशिश करें।', opening: '{0} खुल रहा है…', offline: 'इस पेज के लिए Spaces ऐप चाहिए।' }
  };
  var lang = T[cfg.lang] ? cfg.lang : 'en';
  function t(key) { return T[lang][key] || T.en[key] || key; }

  var status, hubCode = null;
  // "MomentumHost" is the WebViewCompat.addWebMessageListener channel; messages are JSON strings.
  function send(obj) {
    if (!window.MomentumHost) { status.textContent = t('offline'); return false; }
    window.MomentumHost.postMessage(JSON.stringify(obj));
    return true;
  }

  // Routes live in the hash ("#/", "#/templates") so LearnHost.back can pop them.
  function route() {
    var parts = (location.hash || '').replace(/^#\/?/, '').split('/').filter(Boolean);
    var page = parts[0] === 'templates' ? 'templates' : 'home';
    document.getElementById('home').hidden = page !== 'home';
    document.getElementById('templates').hidden = page !== 'templates';
    document.getElementById('heading').textContent = page === 'templates' ? t('templates') : t('heading');
    document.getElementById('sub').textContent = page === 'templates' ? t('templatesSub') : t('sub');
    status.textContent = '';
  }

  function start() {
    status = document.getElementById('status');
    document.documentElement.lang = lang;
    document.documentElement.classList.toggle('dark', cfg.theme === 'dark');
    Array.prototype.forEach.call(document.querySelectorAll('[data-t]'), function (el) {
      el.textContent = t(el.getAttribute('data-t'));
    });
    var list = document.getElementById('list');
    TEMPLATES.forEach(function (tpl) {
      var words = tpl[lang] || tpl.en;
      var li = document.createElement('li');
      var b = document.createElement('button');
      b.className = 'card';
      var strong = document.createElement('strong');
      strong.textContent = words[0];
      var span = document.createElement('span');
      span.textContent = words[1] + ' · ' + tpl.name;
      b.appendChild(strong);
      b.appendChild(span);
      b.addEventListener('click', function () {
        if (send({ type: 'template', name: tpl.name })) status.textContent = t('opening').replace('{0}', tpl.name);
      });
      li.appendChild(b);
      list.appendChild(li);
    });
    Array.prototype.forEach.call(document.querySelectorAll('[data-go]'), function (el) {
      el.addEventListener('click', function () { location.hash = '#/' + el.getAttribute('data-go'); });
    });
    document.getElementById('close').addEventListener('click', function () { send({ type: 'close' }); });
    document.getElementById('hub').addEventListener('click', function () {
      if (send({ type: 'handoff' })) status.textContent = t('waiting');
    });
    if (window.MomentumHost) {
      window.MomentumHost.onmessage = function (event) {
        var msg;
        try { msg = JSON.parse(event.data); } catch (e) { return; }
        if (msg.type === 'handoff') {
          // The code is one-time and opaque; it is only kept for the hub's own sign-in.
          hubCode = typeof msg.code === 'string' ? msg.code : null;
          status.textContent = hubCode ? t('ready') : t('failed');
        }
      };
    }
    // Any link to another site goes out through the app, which decides whether to show it.
    document.addEventListener('click', function (e) {
      var a = e.target.closest && e.target.closest('a[href^="https://"]');
      if (a && a.origin !== location.origin) { e.preventDefault(); send({ type: 'link', url: a.href }); }
    });
    window.addEventListener('hashchange', route);
    if (!location.hash) history.replaceState(null, '', '#/');
    route();
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
  else start();
})();
