// The console of a script module: every method writes its arguments, joined by spaces, through the module's logger.
(function (logger) {
  var write = function (level) {
    return function () {
      logger[level](Array.prototype.join.call(arguments, ' '));
    };
  };
  return {
    log: write('info'),
    info: write('info'),
    debug: write('debug'),
    trace: write('trace'),
    warn: write('warn'),
    error: write('error'),
    fatal: write('fatal')
  };
})(logger);
