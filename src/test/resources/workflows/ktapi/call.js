var P = Packages.jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper, c = ctx.get(), p = $$environment.parameters.get();
var issue = p.contains('id') ? P.invokeStatic('Issue', 'findByImportedId', c, p.get('id')) : null, copy;
exports.found = issue && issue.get('summary');
if (p.contains('copy')) exports.copy = (copy = issue.invoke(p.get('copy'))) && copy.get('summary');
if (p.contains('json')) P.invokeConstructor('Issue', c, {summary: p.get('json')});
if (p.contains('project')) c.getLoggedInUser().invoke('createNewIssue', p.get('project'));
if (p.contains('new')) P.invokeConstructor('Issue', c, issue.get('project'));
