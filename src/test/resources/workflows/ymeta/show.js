var issue = yTypes.getByName('Issue');
var members = [];
for (var i = 0; i < issue.getMembers().size(); i++) {
  var m = issue.getMembers().get(i);
  if (m.getName() == 'summary' || m.getName() == 'numberInProject' || m.getName() == 'copy') {
    members.push(m.getName() + (m.getTypeRef ? ': ' + m.getTypeRef().getTypeName() + ' ' + m.getTypeRef().getCardinality() +
      (m.isReadOnly() ? ' read-only' : '') : '(' + m.getParameters().size() + ') ' + m.getMethodType()));
  }
}
exports.issue = members.join(', ');
exports.unknown = yTypes.getByName('Nope');
exports.project = yTypes.get().some(function (t) { return t.getName() == 'Project'; });
var params = $$environment.parameters.get(), prefix = params.get('prefix'), W = Packages.jetbrains.youtrack.scripts.wrappers;
var mine = function (e) { return e.getName().indexOf(prefix) == 0; };
exports.links = $$fieldsAndLinksMeta.getLinks().filter(mine).map(function (l) { return l.getName() + ': ' + l.getSourceToTarget(); }).join();
exports.fields = $$fieldsAndLinksMeta.get().filter(mine).map(function (f) { return f.getName(); }).join();
// a project wrapper: the project of a new issue, which is removed again
var scratch = W.PersistentEntityWrapper.invokeConstructor('Issue', ctx.get(), ctx.get().getLoggedInUser(), new W.EnumReference(params.get('project')), '');
exports.projectFields = $$fieldsAndLinksMeta.get(scratch.get('project')).map(function (f) { return f.getName(); }).join();
scratch.delete();
