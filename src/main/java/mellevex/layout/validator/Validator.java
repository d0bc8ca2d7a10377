package mellevex.layout.validator;

import mellevex.layout.datasource.LayoutDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what the parts of a layout report from checkMandatory on the data of one data source.
 */
public class Validator
{
	private LayoutDataSource m_dataSource;
	private List<String> m_errors = new ArrayList<String>();

	public Validator(LayoutDataSource a_dataSource) {
		m_dataSource = a_dataSource;
	}

	public LayoutDataSource getDataSource() {
		return m_dataSource;
	}

	public void add(String a_error) {
		m_errors.add(a_error);
	}

	public List<String> getErrors() {
		return m_errors;
	}
}
