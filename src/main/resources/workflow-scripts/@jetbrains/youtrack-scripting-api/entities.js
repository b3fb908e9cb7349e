// The JS stubs of the entities: read over REST, the text of this script is rendered from the entities' metadata.
