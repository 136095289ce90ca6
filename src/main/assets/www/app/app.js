// The shell's side of the bridge: the app calls APP.code, APP.voice and APP.back, and the page
// asks the app for things through /app/do/<verb> links.
(function () {
  var said = document.getElementById('said');

  // sign-in: a PKCE verifier is kept here and its S256 challenge, 43 url-safe characters, goes out
  // with the login verb; the code that comes back through /app/back/ is kept beside it
  var verifier = sessionStorage.getItem('verifier');
  if (!verifier) {
    var bytes = crypto.getRandomValues(new Uint8Array(32));
    verifier = b64(bytes);
    sessionStorage.setItem('verifier', verifier);
  }
  crypto.subtle.digest('SHA-256', new TextEncoder().encode(verifier)).then(function (hash) {
    document.getElementById('login').href = '/app/do/login?l=' + document.documentElement.lang + '&c=' + b64(new Uint8Array(hash));
  });

  function b64(bytes) {
    return btoa(String.fromCharCode.apply(null, bytes)).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
  }

  window.APP = {
    code: function (c) {
      sessionStorage.setItem('code', c);
      said.textContent = document.documentElement.lang === 'fr' ? 'Connexion reçue.' : 'Sign-in received.';
    },
    voice: function (text) { said.textContent = text; },
    // true when the page handled back itself: a section such as #you or #ask closes first
    back: function () {
      if (!location.hash) return false;
      history.back();
      return true;
    }
  };
})();
