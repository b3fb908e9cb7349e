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
exports.createCopy = show(issue.invoke('createCopy'));
exports.made = show(P.invokeConstructor('Issue', c, me, project, 'Made'));
exports.json = show(P.invokeConstructor('Issue', c, {reporter: {_wrapped: me}, project: {_wrapped: project}, summary: 'Json'}));
exports.imported = show(P.invokeConstructor('Issue', c, project));
exports.created = show(me.invoke('createNewIssue', 'TRY'));
exports.visibleName = me.invoke('visibleName');
var staff = P.invokeStatic('UserGroup', 'findByName', c, 'staff');
exports.group = [staff.get('name'), staff.invoke('isAllUsersGroup'), staff.invoke('isAutoJoin')].join(' ');
