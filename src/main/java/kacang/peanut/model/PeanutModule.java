package kacang.peanut.model;

import kacang.model.DefaultModule;

/**
 * The module of the Peanut objects; its DAO is the PeanutDao.
 */
public class PeanutModule extends DefaultModule {
}
