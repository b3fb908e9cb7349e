// Evaluated once in the shared parent scope of every run, after $$environment, yTypes, $$fieldsAndLinksMeta, ctx
// and $$declareLinks are put there; the module's globals need nothing more.
