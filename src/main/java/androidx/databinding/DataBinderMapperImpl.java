package androidx.databinding;

/**
 * Written by hand in place of the class the data binding compiler generates: DataBindingUtil's
 * static initialiser creates it, and it hands every layout to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.network.naiyou.DataBinderMapperImpl());
  }
}
