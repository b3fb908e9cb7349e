var W = Packages.jetbrains.youtrack.scripts.wrappers;
// The issue of an id: the links of a new issue take it by name, then the new issue is removed again.
exports.issue = function (id) {
  var scratch = W.PersistentEntityWrapper.invokeConstructor('Issue', ctx.get(), ctx.get().getLoggedInUser(), new W.EnumReference('TRY'), '');
  var links = scratch.get('relates'), ref = new W.EnumReference(id), issue;
  links.add(ref);
  issue = links.first();
  links.remove(ref);
  scratch.delete();
  return issue;
};
