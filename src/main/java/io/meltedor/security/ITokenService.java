package io.meltedor.security;

/**
 * The service that checks the tokens of publish and play requests.
 */
public interface ITokenService {

	enum BeanName {
		TOKEN_SERVICE("token.service");

		private final String beanName;

		BeanName(String beanName) {
			this.beanName = beanName;
		}

		@Override
		public String toString() {
			// Gives the bean name, so TOKEN_SERVICE prints as "token.service".
			return beanName;
		}
	}
}
