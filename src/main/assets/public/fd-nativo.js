// fd-nativo-version: 1
// Puente empaquetado entre la web y el plugin nativo FdNativo. MainActivity lo inyecta al inicio
// de cada documento y otra vez al terminar de cargar: si ya corrió en la página, no hace nada más.
(function () {
  var cap = window.Capacitor;
  if (window.__fdNativo || !cap || !cap.nativePromise) return;
  window.__fdNativo = {
    // FdNativo.<metodo>(opciones) -> Promise
    llamar: function (metodo, opciones) {
      return cap.nativePromise('FdNativo', metodo, opciones || {});
    },
    // eventos "accion" y "descarga"
    escuchar: function (evento, fn) {
      return cap.addListener('FdNativo', evento, fn);
    }
  };
})();
