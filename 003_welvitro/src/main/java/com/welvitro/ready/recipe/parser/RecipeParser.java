package com.welvitro.ready.recipe.parser;

/**
 * Parser for recipes; the server binds the no-op {@link DummyRecipeParser}.
 */
public interface RecipeParser {
}
