var c = ctx.get();
var before = c.getObject('n');
c.setObject('n', 2);
exports.object = before + ',' + c.getObject('n');
exports.user = '' + c.getLoggedInUser();
exports.zone = c.getTimeZone().getID();
exports.limit = c.getMaxNetworkBufferSize() + ': ' + c.getNetworkBufferExceededMessage();
exports.file = $$environment.tempFile();
