var W = Packages.jetbrains.youtrack.scripts.wrappers, P = W.PersistentEntityWrapper, c = ctx.get(), me = c.getLoggedInUser();
var issue = P.invokeStatic('Issue', 'findByImportedId', c, $$environment.parameters.get().get('id')), project = issue.get('project');
function names(i, field) {
  for (var it = i.get(field).iterator(), r = []; it.hasNext();) r.push(it.next().get(field == 'relates' ? 'summary' : 'name'));
  return r.join(',');
}
function show(i) {
  return [i.get('summary'), i.get('reporter') && i.get('reporter').get('login'), names(i, 'tags'), names(i, 'permittedGroup'),
    i.get('Priority'), names(i, 'relates')].join(' | ');
}
issue.get('permittedGroup').add(new W.EnumReference('staff'));
c.applyIterableChanges();
exports.found = show(issue);
exports.origin = issue.invoke('getExternalUrl') + ' ' + issue.invoke('getExternalId');
exports.copy = show(issue.invoke('copy'));
exports.copyTo = show(issue.invoke('copy', project));
var copied = issue.invoke('createCopy'), made = P.invokeConstructor('Issue', c, me, project, 'Made'), on = 'on';
exports.createCopy = show(copied);
exports.made = show(made);
exports.json = show(P.invokeConstructor('Issue', c, {reporter: {_wrapped: me}, project: {_wrapped: project}, summary: 'Js' + on}));
exports.imported = show(P.invokeConstructor('Issue', c, project));
var created = me.invoke('createNewIssue', 'TRY');
exports.created = show(created);
exports.numbers = [made, created].map(function (i) { return i.get('numberInProject') - copied.get('numberInProject'); }).join(',');
exports.visibleName = me.invoke('visibleName');
var staff = P.invokeStatic('UserGroup', 'findByName', c, 'staff');
exports.group = [staff.get('name'), staff.invoke('isAllUsersGroup'), staff.invoke('isAutoJoin')].join(' ');
