/*
 * Stand-in for androidx.databinding.DataBinderMapperImpl, the class the data-binding compiler
 * generates for the app: it registers the app module's own mapper
 * (com.prinono.callfree.DataBinderMapperImpl), which brings in the libraries' mappers.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.prinono.callfree.DataBinderMapperImpl());
    }
}
