package kacang.runtime.ui;

import java.util.ArrayList;

/**
 * The messages of the validators that failed.
 */
public class ValidationErrors extends ArrayList {
}
