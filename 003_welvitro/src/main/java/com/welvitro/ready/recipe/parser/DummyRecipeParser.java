package com.welvitro.ready.recipe.parser;

/**
 * No members, because RecipeParser declares none.
 */
public class DummyRecipeParser implements RecipeParser {
}
