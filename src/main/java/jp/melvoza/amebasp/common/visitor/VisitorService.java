/*
 * Contract for a visitor service: a takeOver step switched by a boolean flag, and a lookup of a
 * visitor number as a boxed Long.
 */
package jp.melvoza.amebasp.common.visitor;

public interface VisitorService {

    void takeOver(boolean isNeedTakeOver);

    Long getVisitorNo();
}
