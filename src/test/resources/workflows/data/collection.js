var W = Packages.jetbrains.youtrack.scripts.wrappers, p = $$environment.parameters.get();
var issue = require('data/find').issue(p.get('id')), field = p.get('field'), values = issue.get(field);
function names(values) {
  var result = [];
  for (var it = values.iterator(), v; it.hasNext();) result.push((v = it.next()).get(v.hasProperty('name') ? 'name' : 'summary'));
  return result.join(',');
}
if (p.contains('add')) values.add(new W.EnumReference(p.get('add')));
if (p.contains('remove')) values.remove(new W.EnumReference(p.get('remove')));
ctx.get().applyIterableChanges();
exports.added = names(issue.added(field));
exports.removed = names(issue.removed(field));
exports.changed = issue.isChanged(field);
exports.now = names(issue.get(field));
exports.has = issue.has(field);
