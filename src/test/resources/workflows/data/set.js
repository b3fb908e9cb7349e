var W = Packages.jetbrains.youtrack.scripts.wrappers, p = $$environment.parameters.get();
var issue = require('data/find').issue(p.get('id')), field = p.get('field');
var value = p.contains('name') ? new W.EnumReference(p.get('name')) : p.contains('number') ? Number(p.get('number')) : null;
issue.set(field, value);
exports.changed = issue.isChanged(field);
exports.becomes = issue.becomes(field, value);
exports.old = issue.getOldValue(field);
exports.now = issue.get(field);
