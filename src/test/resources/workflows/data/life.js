var W = Packages.jetbrains.youtrack.scripts.wrappers, user = ctx.get().getLoggedInUser();
var issue = require('data/find').issue('TRY-1'), tag = issue.get('tags').first();
var fresh = W.PersistentEntityWrapper.invokeConstructor('Issue', ctx.get(), user, new W.EnumReference('TRY'), 'Fresh');
var seen = [fresh.isNew(), issue.isNew(), tag.isRemoved()];
tag.delete();
fresh.delete();
throw seen.concat(tag.isRemoved(), fresh.isRemoved()).join(' ');
