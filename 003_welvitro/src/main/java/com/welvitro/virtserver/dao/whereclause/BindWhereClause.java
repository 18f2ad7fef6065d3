package com.welvitro.virtserver.dao.whereclause;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

/**
 * Puts a WhereClause's prepared string into the statement's "where" template attribute and binds
 * its parameters by name.
 */
@BindingAnnotation(BindWhereClause.WhereClauseBinderFactory.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindWhereClause {

    class WhereClauseBinderFactory implements BinderFactory {
        @Override
        public Binder build(Annotation annotation) {
            // A null WhereClause argument throws NullPointerException when bound.
            return new Binder<BindWhereClause, WhereClause>() {
                @Override
                public void bind(SQLStatement<?> q, BindWhereClause bind, WhereClause where) {
                    // The clause text goes into the SQL template as written, not as a parameter; a
                    // null string becomes empty, so no condition is added. Each parameter is then
                    // bound under its map key, which must match a :name in the clause.
                    q.define("where", where.getPreparedString() == null ? "" : where.getPreparedString());
                    where.getQueryParams().forEach(q::bind);
                }
            };
        }
    }
}
