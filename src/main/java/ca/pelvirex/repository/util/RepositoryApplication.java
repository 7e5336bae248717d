/*
 * The base for applications that run all their work in one repository transaction. The
 * one-argument run takes a pooled connection and calls the three-argument run, which subclasses
 * override. It commits on success, and on any exception or error it logs the failure and rolls
 * back. The connection is returned in every case.
 */
package ca.pelvirex.repository.util;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.Transaction;

import org.apache.log4j.Logger;

public abstract class RepositoryApplication extends Application {
  protected static Logger log = Logger.getLogger(RepositoryApplication.class);

  protected RepositoryApplication(String description) {
    super(description);
  }

  protected void run(ArgumentContext ctx) throws Throwable {
    ObjectRepository repo = Repository.getRepository();
    ObjectRepositoryConnection conn = repo.takeConnection();
    Transaction tx = conn.getTransaction();
    try {
      log.info("Initialized repository.");
      run(conn, tx, ctx);
      tx.commitTransaction();
    } catch (Exception e) {
      log.info("Error, rolling back transaction.", e);
      tx.rollbackTransaction();
    } catch (Throwable t) {
      log.error("Caught error, Rolling back transaction", t);
      tx.rollbackTransaction();
    } finally {
      repo.returnConnection(conn);
    }
  }

  protected void run(ObjectRepositoryConnection conn, Transaction tx, ArgumentContext ctx)
      throws Exception {
    log.info(" Running...");
  }
}
