var p = $$environment.parameters.get();
var issue = require('data/find').issue('TRY-1'), user = ctx.get().getLoggedInUser();
exports.read = issue.canBeReadBy(p.get('field'), user);
exports.write = issue.canBeWrittenBy(p.get('field'), user);
